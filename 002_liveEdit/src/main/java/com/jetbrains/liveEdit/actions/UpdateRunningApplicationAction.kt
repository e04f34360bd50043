/*
 * Offers an action that pushes pending source changes into running JavaScript debug targets.
 * update sets the label, visibility and enablement from the run profile in context.
 * actionPerformed picks debug processes by the same rule and hands each one to doUpdate. doUpdate
 * asks ApplicationInspector for an update and refuses repeat requests for a process while its
 * update promise is pending.
 */
package com.jetbrains.liveEdit.actions

import com.intellij.icons.AllIcons
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.intellij.util.PlatformUtils
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.liveEdit.ApplicationInspector
import com.jetbrains.liveEdit.LiveEditBundle
import com.jetbrains.liveEdit.update.UpdateConfigurationProvider
import org.jetbrains.concurrency.Promise

class UpdateRunningApplicationAction : AnAction(
  "Update application", null, AllIcons.Javaee.UpdateRunningApplication) {
  /**
   * Fetched once when the action is built and kept as is.
   */
  private val updateConfigurationProviders = UpdateConfigurationProvider.EP_NAME.extensions

  /**
   * Holds the processes whose update is still pending. It is a concurrent set, so doUpdate can add
   * entries and the promise callback can remove them without extra locking.
   */
  private val blackListedDebugProcesses = ContainerUtil.newConcurrentSet<XDebugProcess>()

  /**
   * Uses only the current session's process, of any debugger type, and returns null when no
   * session is current.
   */
  private fun getDebugProcess(project: Project): XDebugProcess? {
    val manager = XDebuggerManager.getInstance(project)
    val session = manager.currentSession ?: return null
    return session.debugProcess
  }

  override fun update(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return
    val presentation = e.presentation

    val profile = e.getData(LangDataKeys.RUN_PROFILE)
    // Without a run profile the action targets every JavaScript debug process in the project, so
    // it shows only when at least one exists. Outside WebStorm the label gets an extra suffix from
    // the bundle.
    if (profile == null) {
      val suffix = if (PlatformUtils.isWebStorm()) "" else ' ' + LiveEditBundle.message("update.application.ws.suffix")
      presentation.setText(LiveEditBundle.message("update.application", suffix))
      presentation.setEnabledAndVisible(!XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess::class.java).isEmpty())
      return
    }

    // The first provider that supports the profile decides. The action stays visible but is
    // disabled until some debug session is current.
    for (provider in updateConfigurationProviders) {
      if (provider.isSupported(profile)) {
        presentation.setText(LiveEditBundle.message("update.profile", profile.name))
        presentation.setVisible(true)
        presentation.setEnabled(getDebugProcess(project) != null)
        return
      }
    }

    // No provider supports this profile, so the action is hidden.
    presentation.setEnabledAndVisible(false)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return

    val profile = e.getData(LangDataKeys.RUN_PROFILE)
    // This mirrors update: with no profile every JavaScript process is updated. Otherwise only the
    // current session's process is updated, and a non-JavaScript process is ignored.
    if (profile == null) {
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

  private fun doUpdate(debugProcess: JavaScriptDebugProcess<*>) {
    // Returns silently while an earlier update of the same process is still pending.
    if (blackListedDebugProcesses.contains(debugProcess)) {
      return
    }

    val promise = ApplicationInspector.getInstance().updateApplication(debugProcess)
    // skip further updates of this process until the pending one is processed
    if (promise.state === Promise.State.PENDING) {
      blackListedDebugProcesses.add(debugProcess)
      // This runs on success and on rejection alike, so a failed update does not lock the process
      // out.
      promise.onProcessed {
        blackListedDebugProcesses.remove(debugProcess)
      }
    }
  }
}
