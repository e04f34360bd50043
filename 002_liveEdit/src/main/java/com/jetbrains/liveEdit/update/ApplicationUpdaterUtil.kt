/*
 * Drives live-edit updates for a debug session: it picks the update configuration from extensions,
 * pushes new script text to the VM, gathers file texts from PSI and reports outcomes as
 * notifications. setScriptSource and processResult share the per-script task map in UpdateState,
 * which queues at most one follow-up text per script while a swap is pending. collectSources reads
 * every file under one read action and reports problems only after it ends. notifyAboutUpdates
 * groups reloaded files by kind into one summary, and inform and warn send messages to the
 * tool-window group or the log-only group.
 */
package com.jetbrains.liveEdit.update

import com.intellij.ide.highlighter.XmlLikeFileType
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.JsFileUtil
import com.intellij.lang.javascript.DialectDetector
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiManagerEx
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.SmartList
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.liveEdit.ApplicationInspector
import com.jetbrains.liveEdit.FileBasedSynchronizer
import com.jetbrains.liveEdit.InSingleFileBasedSynchronizer
import com.jetbrains.liveEdit.JavaScriptSynchronizer
import com.jetbrains.liveEdit.LiveEditBundle
import com.jetbrains.liveEdit.LiveEditOptions
import com.jetbrains.liveEdit.PsiSynchronizer
import com.jetbrains.liveEdit.UpdatePolicy
import org.jetbrains.annotations.Nls
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm
import org.jetbrains.v8.HotSwapScriptManager
import org.jetbrains.wip.liveEdit.ScriptLiveChangeResult
import javax.swing.event.HyperlinkEvent

val NOTIFICATION_GROUP = NotificationGroup.toolWindowGroup("LiveEdit", ToolWindowId.DEBUG)
val MINOR_NOTIFICATION_GROUP = NotificationGroup.logOnlyGroup("LiveEdit Minor")

/**
 * When no provider supplies a configuration, the policy falls back to DISABLED.
 */
fun getUpdatePolicy(debugProcess: XDebugProcess): UpdatePolicy = getUpdateConfiguration(debugProcess)?.policy ?: UpdatePolicy.DISABLED

/**
 * Providers are asked in extension order; the first non-null configuration wins and later
 * providers are not consulted.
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

fun restart(debugProcess: XDebugProcess) {
  // Requires some provider to supply a configuration; otherwise the !! throws before any state is
  // cleared.
  val configuration = getUpdateConfiguration(debugProcess)!!
  ApplicationInspector.getInstance().clearUpdateState(debugProcess)
  configuration.restart(debugProcess)
}

/**
 * Hyperlink handler for warnings: clicking the link expires the notification and turns off
 * restart-on-failed-hot-swap in the global options.
 */
internal val DISABLE_AUTO_RESTART_IF_HOTSWAP_FAILED_NOTIFICATION_LISTENER: NotificationListener = object : NotificationListener.Adapter() {
  override fun hyperlinkActivated(notification: Notification, event: HyperlinkEvent) {
    notification.expire()
    LiveEditOptions.getInstance().isRestartIfHotSwapFailed = false
  }
}

internal fun setScriptSource(text: CharSequence, script: Script, vm: Vm, file: VirtualFile, debugProcess: XDebugProcess, state: UpdateState): Promise<UpdateScriptResult> {
  // Per-script hot swaps are serialized through scriptHotSwapTaskMap: at most one request per
  // script is on the wire. A call made while one is pending returns the pending callback rather
  // than a new one, so the caller sees the result of the earlier send.
  val callback = synchronized(state.scriptHotSwapTaskMap) {
    val existingTask = state.scriptHotSwapTaskMap.get(script)
    if (existingTask != null) {
      // a hot swap of this script is in progress: remember the latest text and send it once the current one is done
      if (existingTask.text != text) {
        existingTask.text = text
        existingTask.nextTask = {
          setScriptSource(text, script, vm, file, debugProcess, state)
        }
      }
      // synchronized is inline, so this returns from setScriptSource itself and sends nothing new.
      return existingTask.callback
    }
    val task = ScriptHotSwapTask(text)
    state.scriptHotSwapTaskMap.put(script, task)
    task.callback
  }

  // The request is sent outside the lock; the map entry created above must be removed by exactly
  // one of processResult or the error handler, or later swaps of this script would be queued
  // forever.
  val result = (vm.scriptManager as HotSwapScriptManager).setSourceOnRemote(script, text)
  // processResult removes the map entry on success, and the error handler below removes it on
  // failure.
  result.onSuccess {
    processResult(file, script, it, state)
  }.onError { error ->
    val task = synchronized(state.scriptHotSwapTaskMap) { state.scriptHotSwapTaskMap.remove(script)!! }
    val message = error.message
    // A "Script not found" error completes the callback as CHANGED instead of failing it. No
    // warning is shown and any queued follow-up is not invoked.
    if (message != null && message.indexOf("Script not found") >= 0) {
      task.callback.setResult(UpdateScriptResult(file, ScriptLiveChangeResult.ChangeStatus.CHANGED, message))
      return@onError
    }

    // Any other error fails the callback and shows a non-empty message as a warning, then sends
    // the queued text if there is one.
    task.callback.setError(error)
    if (!message.isNullOrEmpty()) {
      warn(message, debugProcess, null)
    }
    task.nextTask?.invoke()
  }
  return callback
}

private fun processResult(file: VirtualFile, script: Script, result: ScriptLiveChangeResult, state: UpdateState) {
  // The entry is removed before the callback completes, so a follow-up started through nextTask
  // creates a fresh entry instead of being queued behind this one.
  val task = synchronized(state.scriptHotSwapTaskMap) { state.scriptHotSwapTaskMap.remove(script)!! }
  task.callback.setResult(UpdateScriptResult(file, result.status, result.statusExplanation))

  // The queued follow-up runs only for a non-CHANGED status, after that result's recommended
  // action.
  if (result.status != ScriptLiveChangeResult.ChangeStatus.CHANGED) {
    result.doRecommended()
    task.nextTask?.invoke()
  }
}

/**
 * Returns one text per file in input order, or null if any file fails. Example: with three files
 * where the second has syntax errors, one warning is shown and the result is null.
 */
internal fun collectSources(debugProcess: XDebugProcess, synchronizer: InSingleFileBasedSynchronizer, files: List<VirtualFile>): Array<CharSequence>? {
  val psiManager = PsiManagerEx.getInstanceEx(debugProcess.session.project).fileManager
  var warnings: MutableList<String>? = null
  val sources = runReadAction {
    Array<CharSequence>(files.size) {
      val file = files[it]
      var text: CharSequence? = null
      val cachedPsiFile = psiManager.getCachedPsiFile(file)
      if (cachedPsiFile != null) {
        // For a file with cached PSI, the synchronizer supplies the text. A null result leads to
        // the syntax-errors warning below.
        text = synchronizer.getFileTextIfValidAndRemoveRelatedPendingElements(cachedPsiFile)
      }
      else {
        val psiFile = psiManager.findFile(file)
        if (psiFile == null) {
          if (warnings == null) {
            warnings = SmartList()
          }
          warnings!!.add("Cannot update ${getShortenedFilePath(file, debugProcess)}: internal error, cannot find PSI file")
          // The empty string only fills the array slot; the array is discarded because warnings is
          // now non-null.
          return@Array ""
        }
        // Uncached files are read only when their PSI tree has no error elements; otherwise text
        // stays null.
        if (!PsiTreeUtil.hasErrorElements(psiFile)) {
          text = FileBasedSynchronizer.getChars(psiFile)
        }
      }

      if (text == null) {
        if (warnings == null) {
          warnings = SmartList()
        }
        warnings!!.add("Cannot update ${getShortenedFilePath(file, debugProcess)}: contains syntax errors")
        ""
      }
      else {
        text
      }
    }
  }
  // Warnings are shown after the read action has finished, each as its own notification.
  warnings?.forEach { warn(it, debugProcess, null) }
  return if (warnings == null) {
    sources
  }
  else {
    null
  }
}

internal fun notifyFileHasErrors(file: VirtualFile, debugProcess: XDebugProcess) {
  warn(LiveEditBundle.message("cannot.update.file.contains.syntax.errors", getShortenedFilePath(file, debugProcess)), debugProcess, null)
}

private fun getShortenedFilePath(file: VirtualFile, debugProcess: XDebugProcess): String {
  return JsFileUtil.getShortenedFilePath(file, debugProcess.session.project)
}

/**
 * logOnly selects the log-only group instead of the Debug tool-window group.
 */
fun inform(@Nls(capitalization = Nls.Capitalization.Sentence) message: String, logOnly: Boolean, debugProcess: XDebugProcess) {
  inform(if (logOnly) MINOR_NOTIFICATION_GROUP else NOTIFICATION_GROUP, message, debugProcess)
}

private fun inform(notificationGroup: NotificationGroup, @Nls(capitalization = Nls.Capitalization.Sentence) message: String, debugProcess: XDebugProcess): Notification {
  val session = debugProcess.session
  // The title is empty and the message is prefixed with the session name.
  val notification = notificationGroup.createNotification("", "${session.sessionName}: $message", NotificationType.INFORMATION)
  notification.notify(session.project)
  return notification
}

fun warn(@Nls(capitalization = Nls.Capitalization.Sentence) message: String, debugProcess: XDebugProcess, listener: NotificationListener?): Notification {
  val session = debugProcess.session
  val notification = NOTIFICATION_GROUP.createNotification("", "${session.sessionName}: $message", NotificationType.WARNING, listener)
  // Only warnings that carry a listener are marked important.
  if (listener != null) {
    notification.isImportant = true
  }
  notification.notify(session.project)
  return notification
}

fun doUpdate(files: List<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>): Promise<*> {
  // Requires the JavaScriptSynchronizer extension and a main VM; either !! throws if one is
  // missing.
  val synchronizer = PsiSynchronizer.EP_NAME.findExtension(JavaScriptSynchronizer::class.java)!!
  return ApplicationUpdater().doUpdate(files, debugProcess, debugProcess.mainVm!!, synchronizer, null)
}

fun notifyAboutUpdates(debugProcess: JavaScriptDebugProcess<*>, updatedFromFlush: Set<PsiElement>, updatedScripts: UpdateResult, updatedStylesheets: UpdateResult, logOnly: Boolean) {
  // When all three inputs are empty, only a "nothing to update" message is sent.
  if (updatedFromFlush.isEmpty() && updatedScripts.files.isEmpty() && updatedStylesheets.files.isEmpty()) {
    inform(LiveEditBundle.message("nothing.to.update"), logOnly, debugProcess)
    return
  }

  ReadAction.run<RuntimeException> {
    val reloadedScripts = HashSet(updatedScripts.files)
    val reloadedStylesheets = HashSet(updatedStylesheets.files)
    val reloadedHtml = HashSet<VirtualFile>()
    val reloadedOther = HashSet<VirtualFile>()

    for (element in updatedFromFlush) {
      // Invalid elements are skipped. Files already counted as updated scripts or stylesheets are
      // not counted again.
      if (!element.isValid) {
        continue
      }

      // The sets are keyed by file, so several changed elements of one file count once. XML-like
      // files count as HTML, JavaScript dialects as scripts and all else as other.
      val virtualFile = element.containingFile.viewProvider.virtualFile
      if (reloadedScripts.contains(virtualFile) || reloadedStylesheets.contains(virtualFile)) {
        continue
      }

      (if (virtualFile.fileType is XmlLikeFileType) {
        reloadedHtml
      }
      else if (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(virtualFile.fileType)) {
        reloadedScripts
      }
      else {
        reloadedOther
      }).add(virtualFile)
    }

    val informationPartBuilder = StringBuilder()

    // Zero counts are omitted. Example: 2 scripts, 0 stylesheets and 1 HTML file give "2 <plural
    // script>, 1 <html file>", with pluralize choosing the form by count.
    fun appendElement(baseMessage: String, count: Int) {
      if (count > 0) {
        if (informationPartBuilder.isNotEmpty()) {
          informationPartBuilder.append(", ")
        }

        informationPartBuilder.append(count).append(' ').append(StringUtil.pluralize(baseMessage, count))
      }
    }

    appendElement(LiveEditBundle.message("reloaded.script"), reloadedScripts.size)
    appendElement(LiveEditBundle.message("reloaded.stylesheet"), reloadedStylesheets.size)
    appendElement(LiveEditBundle.message("reloaded.html.file"), reloadedHtml.size)
    appendElement(LiveEditBundle.message("reloaded.other.file"), reloadedOther.size)

    inform(LiveEditBundle.message("elements.reloaded", informationPartBuilder.toString()), logOnly, debugProcess)
  }
}
