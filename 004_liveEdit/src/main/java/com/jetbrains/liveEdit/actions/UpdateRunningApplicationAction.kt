/*
 * An IDE action that pushes updates to running JavaScript debug processes. Without a run profile
 * it targets every JavaScript debug process in the project; with one, it targets only the current
 * session's process, and it is shown only if some provider supports that profile. Both paths end
 * in doUpdate. doUpdate holds a process in a set while its update promise is pending, so repeated
 * triggers are ignored until that promise is processed.
 */
package com.jetbrains.liveEdit.actions

import com.intellij.execution.configurations.RunProfile
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.intellij.util.Consumer
import com.intellij.util.PlatformUtils
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.javascript.debugger.JavaScriptDebugProcess
import com.jetbrains.liveEdit.ApplicationInspector
import com.jetbrains.liveEdit.update.UpdateConfigurationProvider
import org.jetbrains.concurrency.Promise

class UpdateRunningApplicationAction : AnAction("Update application", null, AllIcons.Javaee.UpdateRunningApplication) {
  /**
   * Holds a process from the call that returned a pending promise until that promise is processed.
   */
  private val blackListedDebugProcesses = ContainerUtil.newConcurrentSet<XDebugProcess>()
  /**
   * Read once when the action is created, so this instance does not see extensions registered
   * later.
   */
  private val updateConfigurationProviders: Array<UpdateConfigurationProvider> = UpdateConfigurationProvider.EP_NAME.extensions

  private fun getDebugProcess(project: Project): XDebugProcess? {
    return XDebuggerManager.getInstance(project).currentSession?.debugProcess
  }

  override fun update(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return
    val presentation = e.presentation
    val runProfile: RunProfile? = e.getData(LangDataKeys.RUN_PROFILE)
    if (runProfile == null) {
      // The " (Live Edit)" suffix is left out only in WebStorm.
      presentation.text = "Update Application" + if (PlatformUtils.isWebStorm()) "" else " (Live Edit)"
      presentation.isEnabledAndVisible = !XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess::class.java).isEmpty()
    }
    else {
      // The first provider that supports the profile decides the state; enabling needs a current
      // session, even when its process is not JavaScript, in which case actionPerformed does
      // nothing.
      for (updateConfigurationProvider in updateConfigurationProviders) {
        if (updateConfigurationProvider.isSupported(runProfile)) {
          presentation.text = "Update '${runProfile.name}'"
          presentation.isVisible = true
          presentation.isEnabled = getDebugProcess(project) != null
          return
        }
      }
      // No provider supports this profile, so the action is hidden.
      presentation.isEnabledAndVisible = false
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return
    val runProfile = e.getData(LangDataKeys.RUN_PROFILE)
    if (runProfile == null) {
      // Every JavaScript debug process gets its own doUpdate call; pending ones are skipped inside
      // it.
      for (debugProcess in XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess::class.java)) {
        doUpdate(debugProcess)
      }
    }
    else {
      val debugProcess = getDebugProcess(project)
      if (debugProcess is JavaScriptDebugProcess<*>) {
        doUpdate(debugProcess)
      }
    }
  }

  private fun doUpdate(debugProcess: XDebugProcess) {
    if (blackListedDebugProcesses.contains(debugProcess)) {
      return
    }

    // Both callers pass only JavaScriptDebugProcess instances, which makes this cast hold.
    val callback = ApplicationInspector.getInstance().updateApplication(debugProcess as JavaScriptDebugProcess<*>)
    // A promise that has already settled is not recorded. The process is added before the callback
    // is registered, so a callback that fires at once still removes it afterwards.
    if (callback.state == Promise.State.PENDING) {
      blackListedDebugProcesses.add(debugProcess)
      callback.processed(Consumer { blackListedDebugProcesses.remove(debugProcess) })
    }
  }
}
