/*
 * An editor action that pushes live-edit updates into running JavaScript debug sessions. The
 * update method sets the action's text and visibility from the run profile, the registered update
 * providers and the existing debug sessions. The actionPerformed method sends each chosen process
 * to doUpdate. doUpdate skips any process whose earlier update promise is still pending, so one
 * process never runs two updates at once.
 */
package com.jetbrains.liveEdit.actions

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
  // debug processes with an update still in progress
  private val blackListedDebugProcesses = ContainerUtil.newConcurrentSet<XDebugProcess>()
  /**
   * Read once when the action is constructed, then reused on every update call.
   */
  private val updateConfigurationProviders = UpdateConfigurationProvider.EP_NAME.extensions

  /**
   * Null when no debugger session is current.
   */
  private fun getDebugProcess(project: Project) = XDebuggerManager.getInstance(project).currentSession?.debugProcess

  override fun update(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return
    val presentation = e.presentation
    val runProfile = e.getData(LangDataKeys.RUN_PROFILE)
    if (runProfile == null) {
      presentation.setText("Update Application" + (if (PlatformUtils.isWebStorm()) "" else " (Live Edit)"))
      // With no run profile, the action shows only while at least one JavaScript debug process
      // exists.
      presentation.isEnabledAndVisible = !XDebuggerManager
                                          .getInstance(project)
                                          .getDebugProcesses(JavaScriptDebugProcess::class.java).isEmpty()
      return
    }

    for (updateConfigurationProvider in updateConfigurationProviders) {
      if (updateConfigurationProvider.isSupported(runProfile)) {
        presentation.setText("Update \'" + runProfile.getName() + "\'")
        presentation.isVisible = true
        // Stays visible but disabled when a provider supports the profile and no session is
        // current.
        presentation.isEnabled = getDebugProcess(project) != null
        return
      }
    }
    // No provider accepted the run profile, so the action is hidden.
    presentation.isEnabledAndVisible = false
  }

  public override fun actionPerformed(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return
    val runProfile = e.getData(LangDataKeys.RUN_PROFILE)
    if (runProfile == null) {
      for (debugProcess in XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess::class.java)) {
        doUpdate(debugProcess)
      }
    }
    else {
      val debugProcess = getDebugProcess(project)
      // A current process of another debugger type is ignored.
      if (debugProcess is JavaScriptDebugProcess) {
        doUpdate(debugProcess)
      }
    }
  }

  private fun doUpdate(debugProcess: XDebugProcess) {
    if (blackListedDebugProcesses.contains(debugProcess)) {
      return
    }

    // The cast holds because both callers pass only JavaScriptDebugProcess instances.
    val callback = ApplicationInspector.getInstance().updateApplication(debugProcess as JavaScriptDebugProcess)
    // Only a pending promise marks the process; a promise that has already settled leaves nothing
    // to clear.
    if (callback.state == Promise.State.PENDING) {
      blackListedDebugProcesses.add(debugProcess)
      // Unmarks the process once the promise settles, so the next update can run.
      callback.processed(Consumer<Any> { blackListedDebugProcesses.remove(debugProcess) })
    }
  }
}
