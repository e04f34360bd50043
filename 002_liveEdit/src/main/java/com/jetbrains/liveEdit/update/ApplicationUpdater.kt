/*
 * Tracks JavaScript files edited during each debug process and pushes their new text into the
 * scripts loaded in the running VM. Per-process state lives in a concurrent map and is created
 * lazily by getState, which also ties its removal to disposal of the process. Edits are queued by
 * schedule or scheduleUpdateScripts and drained by collectPendingFiles. doUpdate then sends them,
 * either through a SetSourceExecutor or by matching every loaded script. While a process's state
 * holds a restart notification item, checkIsBlackListed makes updateScripts reject.
 */
package com.jetbrains.liveEdit.update

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.notification.NotificationType
import com.intellij.notification.SingletonNotificationManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SmartList
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.liveEdit.InSingleFileBasedSynchronizer
import com.jetbrains.liveEdit.JavaScriptSynchronizer
import com.jetbrains.liveEdit.LiveEditBundle
import com.jetbrains.liveEdit.LiveEditOptions
import com.jetbrains.liveEdit.PsiSynchronizer
import java.util.concurrent.ConcurrentMap
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.all
import org.jetbrains.concurrency.collectResults
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm

class ApplicationUpdater {
  /**
   * Entries exist only for processes that went through getState; checkIsBlackListed and
   * collectPendingFiles read with get, so they never create one.
   */
  private val processToState: ConcurrentMap<XDebugProcess, UpdateState> = ContainerUtil.newConcurrentMap<XDebugProcess, UpdateState>()

  /**
   * Manual path: rejects while a restart is pending, after re-notifying. Resolves EMPTY when there
   * is no main VM or nothing is queued. Rejects if any effective file has errors, after notifying
   * about each one.
   */
  fun updateScripts(debugProcess: JavaScriptDebugProcess<*>): Promise<UpdateResult> {
    if (checkIsBlackListed(debugProcess, true)) {
      return rejectedPromise("blacklisted")
    }

    val vm = debugProcess.mainVm ?: return resolvedPromise(UpdateResult.EMPTY)

    // The !! throws if the JavaScript synchronizer extension is not registered.
    val synchronizer = PsiSynchronizer.EP_NAME.findExtension(JavaScriptSynchronizer::class.java)!!
    val result = EffectiveFileScriptProcessor.getEffectiveFiles(synchronizer.incorrectFiles, debugProcess, vm)
    if (notifyIfHasIncorrectFiles(result, debugProcess)) {
      return rejectedPromise("incorrect files")
    }

    // With null, a new list is built only if some queued file can be handled by the synchronizer.
    val files = collectPendingFiles(null, debugProcess, synchronizer)
    if (files.isEmpty()) {
      return resolvedPromise(UpdateResult.EMPTY)
    }

    return doUpdate(files, debugProcess, vm, synchronizer, null)
  }

  /**
   * Returns whether there are incorrect files, not the correct ones.
   */
  fun notifyIfHasIncorrectFiles(incorrectFiles: List<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>): Boolean {
    if (incorrectFiles.isEmpty()) {
      return false
    }

    // Each file gets its own notification; a true return tells callers to abort the update.
    for (incorrectFile in incorrectFiles) {
      notifyFileHasErrors(incorrectFile, debugProcess)
    }
    return true
  }

  fun autoTriggeredUpdate(result: EffectiveFileScriptProcessor, vm: Vm, synchronizer: InSingleFileBasedSynchronizer): Promise<*> {
    // Any transformed file blocks hot-swapping, so instead of updating, this restarts or shows a
    // restart notice and then rejects.
    if (result.transformedFiles.isEmpty()) {
      return autoTriggeredUpdate(result.effectiveFiles, result.debugProcess, vm, synchronizer, null)
    }
    else {
      restartOrNotify(result.debugProcess)
      return rejectedPromise<Any>()
    }
  }

  fun autoTriggeredUpdate(files: MutableList<VirtualFile>,
                          debugProcess: JavaScriptDebugProcess<*>,
                          vm: Vm,
                          synchronizer: InSingleFileBasedSynchronizer,
                          setSourceExecutor: SetSourceExecutor?): Promise<*> {
    // Queued files are appended in place to the caller's list, so files stays empty only if both
    // the given list and the queue had nothing usable.
    collectPendingFiles(files, debugProcess, synchronizer)
    if (files.isEmpty()) {
      return resolvedPromise<Any>()
    }

    val updateResult = doUpdate(files, debugProcess, vm, synchronizer, setSourceExecutor)
    // Debugger views are rebuilt only when every script update succeeded.
    updateResult.onSuccess { debugProcess.session.rebuildViews() }
    return updateResult
  }

  fun collectPendingFiles(result: MutableList<VirtualFile>?, debugProcess: XDebugProcess, synchronizer: InSingleFileBasedSynchronizer): List<VirtualFile> {
    var newResult = result
    val state = processToState.get(debugProcess)
    val pendingFiles = state?.modifiedFiles
    if (!ContainerUtil.isEmpty(pendingFiles)) {
      val iterator = pendingFiles!!.iterator()
      while (iterator.hasNext()) {
        val modifiedFile = iterator.next()
        // Files of other types stay queued; matching ones leave the state so they are not sent
        // twice.
        if (synchronizer.canHandle(modifiedFile.fileType, debugProcess.session.project)) {
          iterator.remove()
          if (newResult == null) {
            newResult = SmartList<VirtualFile>()
          }
          newResult.add(modifiedFile)
        }
      }
    }

    // Example: with null and two handled queued files, a new two-element list comes back; with
    // none, an empty list comes back and the state is untouched.
    return newResult ?: emptyList()
  }

  fun doUpdate(files: List<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm, synchronizer: InSingleFileBasedSynchronizer, setSourceExecutor: SetSourceExecutor?): Promise<UpdateResult> {
    // sources must align with files by index: sources[i] is the text for files[i].
    assert(files.isNotEmpty())
    val sources = collectSources(debugProcess, synchronizer, files)
    if (sources == null) {
      // If sources cannot be collected, the files go back into the queue so a later update retries
      // them.
      getState(debugProcess).modifiedFiles.addAll(files)
      return rejectedPromise()
    }

    if (setSourceExecutor == null) {
      return updateScripts(files, debugProcess, vm, sources)
    }

    val totalResult = SmartList<Promise<*>>()
    for (i in files.indices) {
      // execute may return several promises per file; the combined promise waits for all of them.
      totalResult.addAll(setSourceExecutor.execute(files[i], sources[i]))
    }
    // The result names every requested file, whereas updateScripts names only files whose scripts
    // were actually set.
    return totalResult.all().then { UpdateResult(HashSet(files)) }
  }

  private fun getState(debugProcess: XDebugProcess): UpdateState {
    val state = processToState.get(debugProcess)
    return if (state == null) {
      val newState = UpdateState()
      // putIfAbsent settles concurrent creation: only the caller whose state won registers the
      // disposer, and the other adopts the winner's state.
      val previousState = processToState.putIfAbsent(debugProcess, newState)
      if (previousState == null) {
        // Disposing the debug process removes its state and clears its notifications; the cast
        // requires the process to be Disposable.
        Disposer.register(debugProcess as Disposable, object : Disposable {
          override fun dispose() {
            clearUpdateState(debugProcess, true)
          }
        })
        newState
      }
      else {
        previousState
      }
    }
    else {
      state
    }
  }

  private fun updateScripts(files: List<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm, sources: Array<CharSequence>): Promise<UpdateResult> {
    val processor = MyFileScriptProcessor(debugProcess, vm)
    // Each file is checked against every script in the VM, so one file may update several scripts
    // or none.
    for (i in files.indices) {
      processor.reset(files[i])
      processor.source = sources[i]
      vm.scriptManager.forEachScript { processor.process(it) }
    }

    // If no script matched, the result is EMPTY rather than a rejection.
    if (processor.totalResult.isEmpty()) {
      return resolvedPromise(UpdateResult.EMPTY)
    }
    else {
      return processor.totalResult.collectResults().then { results -> UpdateResult(results.mapTo(HashSet()) { it.file }) }
    }
  }

  internal fun restartOrNotify(debugProcess: XDebugProcess) {
    // With auto-restart on, the process restarts and one notification, reused for the life of the
    // state, offers to disable this. Otherwise the process is blacklisted and a restart notice is
    // shown unless one is already visible.
    if (LiveEditOptions.getInstance().isRestartIfHotSwapFailed) {
      debugProcess.restart()

      val state = getState(debugProcess)
      var notification = state.lastRestartedOnHotSwapFailedNotification
      if (notification == null) {
        notification = SingletonNotificationManager(MINOR_NOTIFICATION_GROUP, NotificationType.INFORMATION,
                                                    DISABLE_AUTO_RESTART_IF_HOTSWAP_FAILED_NOTIFICATION_LISTENER)
        state.lastRestartedOnHotSwapFailedNotification = notification
      }

      val session = debugProcess.session
      notification.notify("${session.sessionName}: ${LiveEditBundle.message("disable.restart.if.hotswap.failed")}", session.project)
    }
    else {
      val restartNotificationItem = markAsRestartRequired(debugProcess)
      if (!restartNotificationItem.hasActiveNotification()) {
        restartNotificationItem.notify("${LiveEditBundle.message("restart.required")}${LiveEditBundle.message("enable.restart.if.hotswap.failed")}")
      }
    }
  }

  private fun markAsRestartRequired(debugProcess: XDebugProcess): RestartRequiredNotificationItem {
    val state = getState(debugProcess)
    var notificationItem = state.notificationItem
    if (notificationItem == null) {
      notificationItem = RestartRequiredNotificationItem(debugProcess)
      state.notificationItem = notificationItem
      // The queue is emptied only once, when the item is first created, because queued edits
      // cannot be applied while a restart is pending.
      state.modifiedFiles.clear()
    }
    return notificationItem
  }

  fun checkIsBlackListed(debugProcess: XDebugProcess, notify: Boolean): Boolean {
    // A process counts as blacklisted exactly while its state holds a notification item; a missing
    // state means not blacklisted.
    val state = processToState[debugProcess]
    val restartNotificationItem = state?.notificationItem
    if (restartNotificationItem != null) {
      if (notify && !restartNotificationItem.hasActiveNotification()) {
        restartOrNotify(debugProcess)
      }
      return true
    }
    return false
  }

  fun scheduleUpdateScripts(result: EffectiveFileScriptProcessor) {
    if (result.transformedFiles.isEmpty()) {
      schedule(result.effectiveFiles, result.debugProcess)
    }
    else {
      // No notice is shown here; the next updateScripts call reaches restartOrNotify through
      // checkIsBlackListed.
      markAsRestartRequired(result.debugProcess)
    }
  }

  fun schedule(files: List<VirtualFile>, debugProcess: XDebugProcess) {
    getState(debugProcess).modifiedFiles.addAll(files)
  }

  fun clearUpdateState(debugProcess: XDebugProcess, remove: Boolean) {
    // true drops the whole state, as on disposal; false keeps the queued files and the
    // notification item and only clears the notifications.
    val state = if (remove) processToState.remove(debugProcess) else processToState.get(debugProcess)
    if (state != null) {
      state.notificationItem?.clear()
      state.lastRestartedOnHotSwapFailedNotification?.clear()
    }
  }

  inner class MyFileScriptProcessor internal constructor(debugProcess: JavaScriptDebugProcess<*>, private val vm: Vm) : FileScriptProcessor(debugProcess) {
    val updateConfiguration = getUpdateConfiguration(debugProcess)
    val totalResult = SmartList<Promise<UpdateScriptResult>>()
    /**
     * Building the processor calls getState, so the state and its disposer exist before any script
     * source is set.
     */
    val state = getState(debugProcess)
    var source: CharSequence? = null

    override fun process(script: Script): Boolean {
      if (isScriptFile(script.url)) {
        // The local copy takes the preprocessed text without changing the field; the !! relies on
        // updateScripts assigning source before scanning.
        var source = source
        if (updateConfiguration != null) {
          source = updateConfiguration.preprocessSource(source!!)
        }
        totalResult.add(setScriptSource(source!!, script, vm, file, debugProcess, state))
        // Scanning goes on, so every script whose URL matches the current file is updated.
        return true
      }
      return true
    }
  }
}
