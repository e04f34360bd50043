// Stand-in for the IDE's Chrome extension connector (a VM reached through a browser extension); no page of the
// stand-in browser is reached that way.
package com.intellij.chromeConnector.extension

interface RemoteDebugger {
  val tabId: Any
  fun sendInspectorCommand(domain: String, command: String, args: Array<Any?>)
}

interface JbWipVm
