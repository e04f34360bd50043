/*
 * Pushes edited script text into a running debugger VM and reports the outcome as IDE
 * notifications. setScriptSource keeps one in-flight task per file in the shared UpdateState map,
 * so a second call for the same file gets the pending task's promise instead of starting another
 * push. processResult and the rejection handler remove the task, settle its callback and may run
 * the queued rerun of newer text. collectSources reads the text of several files under one read
 * action and returns null if any file is unusable, after warning about each. The update policy and
 * restart both come from the first extension provider that yields a configuration.
 */
package com.jetbrains.liveEdit.update

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiManagerEx
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.SmartList
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.javascript.debugger.JsFileUtil
import com.jetbrains.liveEdit.ApplicationInspector
import com.jetbrains.liveEdit.FileBasedSynchronizer
import com.jetbrains.liveEdit.InSingleFileBasedSynchronizer
import com.jetbrains.liveEdit.LiveEditBundle
import com.jetbrains.liveEdit.LiveEditOptions
import com.jetbrains.liveEdit.UpdatePolicy
import javax.swing.event.HyperlinkEvent
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm
import org.jetbrains.v8.liveEditProtocol.HotSwapScriptManager
import org.jetbrains.v8.liveEditProtocol.LiveEditResult.ChangeStatus
import org.jetbrains.v8.liveEditProtocol.LiveEditResult.OldTreeNode
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult

/**
 * Tool-window group tied to the Debug window; inform and warn post through it.
 */
val NOTIFICATION_GROUP = NotificationGroup.toolWindowGroup("LiveEdit", ToolWindowId.DEBUG)

val MINOR_NOTIFICATION_GROUP = NotificationGroup.logOnlyGroup("LiveEdit Minor")

/**
 * Falls back to DISABLED when no provider supplies a configuration.
 */
fun getUpdatePolicy(debugProcess: XDebugProcess): UpdatePolicy {
  val updateConfiguration = getUpdateConfiguration(debugProcess)
  return updateConfiguration?.policy ?: UpdatePolicy.DISABLED
}

/**
 * Providers are asked in extension order, and the first non-null configuration wins.
 */
fun getUpdateConfiguration(debugProcess: XDebugProcess): UpdateConfiguration? {
  for (provider in UpdateConfigurationProvider.EP_NAME.extensions) {
    val configuration = provider.getConfiguration(debugProcess)
    if (configuration != null) {
      return configuration
    }
  }
  return null
}

/**
 * Clicking any hyperlink in the notification expires it and turns off the global
 * restart-if-hot-swap-failed option.
 */
internal val DISABLE_AUTO_RESTART_IF_HOTSWAP_FAILED_NOTIFICATION_LISTENER = object : NotificationListener.Adapter() {
  override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
    notification.expire()
    LiveEditOptions.getInstance().isRestartIfHotSwapFailed = false
  }
}

internal fun setScriptSource(text: CharSequence, script: Script, vm: Vm, file: VirtualFile, debugProcess: XDebugProcess, state: UpdateState): Promise<UpdateScriptResult?> {
  // The map is locked here and again where processResult and the rejection handler remove entries,
  // so adding, checking and removing a file's task never interleave.
  val promise = synchronized(state.scriptHotSwapTaskMap) {
    var task = state.scriptHotSwapTaskMap.get(file)
    if (task != null) {
      // Example: a push with text A is pending; a call with B stores B and a nextTask that pushes
      // B later; a repeat call with B changes nothing. All three callers share A's promise.
      if (task.text != text) {
        task.text = text
        task.nextTask = {
          setScriptSource(text, script, vm, file, debugProcess, state)
        }
      }
      return task.callback
    }

    task = ScriptHotSwapTask(text)
    state.scriptHotSwapTaskMap.put(file, task)
    task.callback
  }

  (vm.scriptManager as HotSwapScriptManager)
    .setSourceOnRemote(script, text, false)
    .done({ result ->
            processResult(file, result, state)
    })
    .rejected({  error ->
      val task = synchronized(state.scriptHotSwapTaskMap) {
        // The entry is removed before the callback is settled, so a later call for this file,
        // including nextTask, starts a fresh task.
        state.scriptHotSwapTaskMap.remove(file)!!
      }
      // This error counts as a CHANGED result rather than an error, with no warning and no queued
      // rerun.
      if ("Script not found" == error.message) {
        task.callback.setResult(UpdateScriptResult(file, UpdateScriptResult.ChangeStatus.CHANGED, error.message))
        return@rejected
      }
      task.callback.setError(error)

      if (!error.message.isNullOrEmpty()) {
        warn(error.message!!, debugProcess, null)
      }
      // Newer text queued during the failed push is retried now.
      task.nextTask?.invoke()
    })
  return promise
}

private fun processResult(file: VirtualFile, result: ScriptLiveChangeResult, state: UpdateState) {
  val task = synchronized(state.scriptHotSwapTaskMap) {
    state.scriptHotSwapTaskMap.remove(file)!!
  }
  // The change tree's status is mapped to UpdateScriptResult's statuses; the explanation defaults
  // to the root's.
  val changeTree = result.changeTree()

  var status: UpdateScriptResult.ChangeStatus? = null
  var statusExplanation: String? = changeTree.status_explanation()
  when (changeTree.status()) {
    ChangeStatus.UNCHANGED -> status = UpdateScriptResult.ChangeStatus.UNCHANGED

    ChangeStatus.SOURCE_CHANGED -> {
      // but actually change can be real
      status = UpdateScriptResult.ChangeStatus.NESTED_CHANGED
      // Example: a SOURCE_CHANGED root with a child whose name is empty and status DAMAGED gives
      // CHANGED with that child's explanation; with no such child it stays NESTED_CHANGED.
      val node: OldTreeNode? = changeTree.children().firstOrNull({ StringUtil.isEmpty(it.name()) && (it.status() == ChangeStatus.CHANGED || it.status() == ChangeStatus.DAMAGED) })

      if (node != null) {
        status = UpdateScriptResult.ChangeStatus.CHANGED
        statusExplanation = node.status_explanation()
      }
    }
    ChangeStatus.CHANGED, ChangeStatus.DAMAGED -> status = UpdateScriptResult.ChangeStatus.CHANGED
  }

  val callback = task.callback
  callback.setResult(UpdateScriptResult(file, status!!, statusExplanation))
  // The recommended action and the queued rerun happen only for non-CHANGED outcomes; for CHANGED
  // the callback's result is all that follows.
  if (status != UpdateScriptResult.ChangeStatus.CHANGED) {
    result.doRecommended()
    task.nextTask?.invoke()
  }
}

fun notifyNothingToUpdate(debugProcess: XDebugProcess) {
  inform(LiveEditBundle.message("nothing.to.update"), debugProcess)
}

/**
 * Collect all sources or return none.
 */
internal fun collectSources(debugProcess: XDebugProcess, synchronizer: InSingleFileBasedSynchronizer, files: List<VirtualFile>): Array<CharSequence?>? {
  val fileManager = (PsiManager.getInstance(debugProcess.session.project) as PsiManagerEx).fileManager
  var warnings: MutableList<String>? = null
  // The read action is started by hand and finished in the finally block, so it is released even
  // if reading a file throws.
  val token = ReadAction.start()
  val sources = try {
    Array(files.size) {
      val file = files[it]
      var text: CharSequence? = null
      // Cached PSI goes through the synchronizer, which also clears that file's pending elements
      // and returns null for invalid text.
      var psiFile = fileManager.getCachedPsiFile(file)
      if (psiFile != null) {
        text = synchronizer.getFileTextIfValidAndRemoveRelatedPendingElements(psiFile)
      }
      else {
        // no cached PSI: load it and check it for syntax errors directly
        psiFile = fileManager.findFile(file)
        if (psiFile == null) {
          if (warnings == null) {
            warnings = SmartList()
          }
          warnings!!.add("Cannot update ${getShortenedFilePath(file, debugProcess)}: internal error, cannot find PSI file")
          // The empty placeholder only fills the array slot; the warning already guarantees a null
          // result.
          text = ""
        }
        else if (!PsiTreeUtil.hasErrorElements(psiFile)) {
          text = FileBasedSynchronizer.getChars(psiFile)
        }
      }

      // A null here means the synchronizer rejected the text or the freshly loaded PSI has error
      // elements.
      if (text == null) {
        if (warnings == null) {
          warnings = SmartList()
        }
        warnings!!.add("Cannot update ${getShortenedFilePath(file, debugProcess)}: contains syntax errors")
        text = ""
      }

      text
    }
  }
  finally {
    token.finish()
  }

  // All-or-nothing: one bad file discards every source and surfaces all collected warnings.
  if (warnings == null) {
    return sources
  }
  for (message in warnings!!) {
    warn(message, debugProcess, null)
  }
  return null
}

internal fun notifyFileHasErrors(file: VirtualFile, debugProcess: XDebugProcess) {
  warn("Cannot update ${getShortenedFilePath(file, debugProcess)}: contains syntax errors", debugProcess, null)
}

private fun getShortenedFilePath(file: VirtualFile, debugProcess: XDebugProcess): String? {
  return JsFileUtil.getShortenedFilePath(file, debugProcess.session.project)
}

internal fun inform(message: String, debugProcess: XDebugProcess) {
  inform(message, debugProcess, null)
}

private fun inform(message: String, debugProcess: XDebugProcess, listener: NotificationListener?): Notification {
  return inform(NOTIFICATION_GROUP, message, debugProcess, listener)
}

/**
 * The notification has an empty title and a message prefixed with the session name, and it is
 * shown in the session's project.
 */
private fun inform(notificationGroup: NotificationGroup, message: String, debugProcess: XDebugProcess, listener: NotificationListener?): Notification {
  val session = debugProcess.session
  //noinspection SpellCheckingInspection
  val notification = notificationGroup.createNotification("", "${session.sessionName}: $message", NotificationType.INFORMATION, listener)
  notification.notify(session.project)
  return notification
}

fun warn(message: String, debugProcess: XDebugProcess, listener: NotificationListener?): Notification {
  //noinspection SpellCheckingInspection
  val session = debugProcess.session
  val notification = NOTIFICATION_GROUP.createNotification("", "${session.sessionName}: $message", NotificationType.WARNING, listener)
  // Warnings carrying a hyperlink listener are marked important.
  if (listener != null) {
    notification.isImportant = true
  }
  notification.notify(session.project)
  return notification
}

/**
 * The update state is cleared before the configuration restarts the process. The assert only fires
 * with assertions enabled; otherwise the !! throws when no configuration exists.
 */
fun restart(debugProcess: XDebugProcess) {
  val updateConfiguration = getUpdateConfiguration(debugProcess)
  assert(updateConfiguration != null)
  ApplicationInspector.getInstance().clearUpdateState(debugProcess)
  updateConfiguration!!.restart(debugProcess)
}
