// Stand-in for the IDE's WIP (page debugger protocol) event types.
package org.jetbrains.wip.protocol

class WipEventType<T>(val methodName: String) {
  override fun toString() = methodName
}

interface NodeIdentifiable {
  fun nodeId(): Int
}
