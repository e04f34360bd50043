// Stand-in for the IDE's browser connections: the pages that debug sessions are connected to.
package com.jetbrains.browserConnection

import java.util.concurrent.ConcurrentHashMap

class BrowserConnectionManager {
  val connections: MutableSet<Any> = ConcurrentHashMap.newKeySet()

  fun hasConnections() = connections.isNotEmpty()

  companion object {
    private val instance = BrowserConnectionManager()
    @JvmStatic fun getInstance() = instance
  }
}
