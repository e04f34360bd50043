/*
 * Top-level helpers for the live-edit code: they look up Chrome debug processes in a project, give
 * iterators over their virtual machines, send a DOM highlight command through a remote debugger,
 * and hand each debug process whose update configuration is usable to a callback. Each iterator
 * helper returns an empty iterator early when the project is disposed or has no such processes.
 */
package com.jetbrains.liveEdit

import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.intellij.chromeConnector.extension.JbWipVm
import com.intellij.chromeConnector.extension.RemoteDebugger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.containers.EmptyIterator
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.liveEdit.update.UpdateConfiguration
import com.jetbrains.liveEdit.update.getUpdateConfiguration
import org.jetbrains.debugger.DebugProcessImpl
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.WipVm
import kotlin.reflect.KClass

val LOG = Logger.getInstance(ApplicationInspectorImpl::class.java)

fun getChromiumDebugProcesses(project: Project) = XDebuggerManager.getInstance(project).getDebugProcesses(ChromeDebugProcess::class.java)

fun getBrowserChromeDebugProcesses(project: Project) = XDebuggerManager.getInstance(project).getDebugProcesses(BrowserChromeDebugProcess::class.java)

internal fun doHighlight(selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject, remoteDebugger: RemoteDebugger) {
  // The subject goes over the wire as its enum ordinal, so reordering the constants of
  // SelectorSubject changes the value sent.
  remoteDebugger.sendInspectorCommand("Dom", "highlightElement", arrayOf(remoteDebugger.tabId, selector, selectorSubject.ordinal))
}

internal fun getActiveJbVmIterator(project: Project): Iterator<JbWipVm> {
  // Checked before asking XDebuggerManager for anything, so a disposed project never reaches the
  // debugger manager.
  if (project.isDisposed) return EmptyIterator.getInstance()

  val processes = getChromiumDebugProcesses(project)
  // With no processes, the shared empty iterator is returned and no ActiveVmIterator is built.
  return if (processes.isEmpty()) EmptyIterator.getInstance() else ActiveVmIterator(processes)
}

internal fun getActiveWipVmIterator(project: Project): Iterator<WipVm> {
  if (project.isDisposed) return EmptyIterator.getInstance()

  val processes = getChromiumDebugProcesses(project)
  return if (processes.isEmpty()) EmptyIterator.getInstance() else ActiveWipVmIterator(processes)
}

/**
 * Processes with a null vm are skipped, as are those with no update configuration or a DISABLED
 * policy; the consumer only ever gets a non-null vm and configuration.
 */
internal fun <T : DebugProcessImpl<*>> processDebugProcesses(project: Project, aClass: KClass<T>, consumer: (T, Vm, UpdateConfiguration) -> Unit) {
  for (debugProcess in XDebuggerManager.getInstance(project).getDebugProcesses(aClass.java)) {
    debugProcess.vm?.let {
      val configuration = getUpdateConfiguration(debugProcess)
      if (configuration == null || configuration.policy == UpdatePolicy.DISABLED) {
        // This leaves only the let block for this process; the loop goes on to the next one.
        return@let
      }

      consumer(debugProcess, it, configuration)
    }
  }
}
