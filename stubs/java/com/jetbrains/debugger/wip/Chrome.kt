// Stand-in for the IDE's Chrome debugger: the connection to a page, and the debug processes of a page. A browser
// process finds an element by its selector and edits, reloads or highlights it through the page's DOM requests.
package com.jetbrains.debugger.wip

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.browserConnection.BrowserConnectionManager
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.wip.BrowserPage
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.dom.HideHighlight
import org.jetbrains.wip.protocol.dom.QuerySelector
import org.jetbrains.wip.protocol.dom.RemoveAttribute
import org.jetbrains.wip.protocol.dom.Requests
import org.jetbrains.wip.protocol.dom.SetAttributeValue
import org.jetbrains.wip.protocol.dom.SetOuterHTML
import org.jetbrains.wip.protocol.overlay.HighlightConfig
import org.jetbrains.wip.protocol.overlay.HighlightNode
import org.jetbrains.wip.protocol.page.Reload

class ChromeLocalVmConnection(page: BrowserPage) : VmConnection<WipVm>() {
  init {
    vm = WipVm(page)
    BrowserConnectionManager.getInstance().connections.add(this)
    setStatus(ConnectionStatus.CONNECTED)
  }

  override fun dispose() {
    BrowserConnectionManager.getInstance().connections.remove(this)
    super.dispose()
  }
}

open class ChromeDebugProcess(session: XDebugSession, connection: ChromeLocalVmConnection) :
  JavaScriptDebugProcess<ChromeLocalVmConnection>(session, connection, DebuggableFileFinder()) {
  override val mainVm: WipVm? get() = connection.vm
}

class BrowserChromeDebugProcess(session: XDebugSession, connection: ChromeLocalVmConnection) : ChromeDebugProcess(session, connection) {
  /** Finds the page's element for the selector, then runs the action with its node id. */
  private fun withNode(selector: CharSequence, action: (WipVm, Int) -> Unit) {
    val vm = mainVm ?: return
    vm.commandProcessor.send(Requests.getDocument())
      .onSuccess { document -> vm.commandProcessor.send(QuerySelector(document.root().nodeId(), selector)).onSuccess { if (it != 0) action(vm, it) } }
  }

  fun setOuterHtml(selector: CharSequence, outerHtml: CharSequence) = withNode(selector) { vm, id -> vm.commandProcessor.send(SetOuterHTML(id, outerHtml)) }

  /** Sets or removes the element's attribute; "title" on the title element is the page's title. */
  fun setProperty(selector: CharSequence, name: CharSequence, value: CharSequence?) = withNode(selector) { vm, id ->
    when {
      name == "title" && selector == "title" -> vm.commandProcessor.send(SetOuterHTML(id, "<title>" + value.toString().replace("&", "&amp;").replace("<", "&lt;") + "</title>"))
      value == null -> vm.commandProcessor.send(RemoveAttribute(id, name))
      else -> vm.commandProcessor.send(SetAttributeValue(id, name, value))
    }
  }

  fun reloadPagesContainingElement(selector: CharSequence) = withNode(selector) { vm, _ -> vm.commandProcessor.send(Reload()) }

  fun reloadPage() { mainVm?.commandProcessor?.send(Reload()) }

  fun reloadPage(vm: Vm) { (vm as WipVm).commandProcessor.send(Reload()) }

  fun highlightElement(selector: CharSequence) = withNode(selector) { vm, id -> vm.commandProcessor.send(HighlightNode(HighlightConfig("111,168,220,0.66", "255,229,153,0.66"), id)) }

  fun hideHighlight() { mainVm?.commandProcessor?.send(HideHighlight()) }
}
