package com.jetbrains.liveEdit

import com.intellij.chromeConnector.debugger.ChromeDebugProcess
import com.intellij.chromeConnector.extension.JbWipVm
import com.intellij.chromeConnector.extension.RemoteDebugger
import com.intellij.openapi.project.Project
import com.intellij.util.containers.EmptyIterator
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.liveEdit.update.ApplicationUpdater
import org.jetbrains.debugger.DebugProcessImpl
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.WipVm
import kotlin.reflect.KClass

fun getChromiumDebugProcesses(project: Project): List<ChromeDebugProcess> = XDebuggerManager.getInstance(project).getDebugProcesses(ChromeDebugProcess::class.java)

private fun doHighlight(selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject, remoteDebugger: RemoteDebugger) {
  remoteDebugger.sendInspectorCommand("Dom", "highlightElement", remoteDebugger.tabId, selector, selectorSubject.ordinal)
}

private fun getActiveJbVmIterator(project: Project): Iterator<JbWipVm> {
  // A disposed project yields no VMs instead of querying its debugger manager.
  if (project.isDisposed) {
    return EmptyIterator.getInstance()
  }

  val processes = getChromiumDebugProcesses(project)
  // The shared empty iterator avoids allocating an iterator when no Chrome debug processes exist.
  return if (processes.isEmpty()) EmptyIterator.getInstance() else ActiveVmIterator(processes)
}

private fun getActiveWipVmIterator(project: Project): Iterator<WipVm> {
  if (project.isDisposed) {
    return EmptyIterator.getInstance()
  }

  val processes = getChromiumDebugProcesses(project)
  return if (processes.isEmpty()) EmptyIterator.getInstance() else ActiveWipVmIterator(processes)
}

private fun <T : DebugProcessImpl<*>> processDebugProcesses(project: Project, aClass: KClass<T>, consumer: (T, Vm, UpdatePolicy) -> Unit) {
  for (debugProcess in XDebuggerManager.getInstance(project).getDebugProcesses(aClass.java)) {
    // Processes without a VM yet are skipped.
    val vm = debugProcess.vm ?: continue

    val policy = ApplicationUpdater.getUpdatePolicy(debugProcess)
    // Processes whose update policy is DISABLED never reach the consumer.
    if (policy == UpdatePolicy.DISABLED) {
      continue
    }
    // The cast relies on getDebugProcesses having returned only instances of aClass.
    consumer(debugProcess as T, vm, policy)
  }
}
