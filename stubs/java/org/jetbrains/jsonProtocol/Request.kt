// Stand-in for the IDE's protocol request: a command of the page's debugger protocol whose reply is a T.
package org.jetbrains.jsonProtocol

abstract class Request<T>(val methodName: String) {
  override fun toString() = methodName
}
