/*
 * Pushes edited JavaScript and CSS file sources into a running debugged VM and tracks, for each
 * debug process, which files still await an update and whether a restart is required. The
 * per-process UpdateState lives in processToState; getState creates it lazily and registers its
 * removal on disposal. Updates flow from updateScripts, updateStyleSheets or autoTriggeredUpdate
 * through collectPendingFiles, which drains the files a synchronizer handles, into doUpdate, which
 * sets script sources itself or hands them to a SetSourceExecutor. Once a process is marked
 * restart-required through its notification item, checkIsBlackListed makes updateScripts refuse
 * further updates.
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
import com.jetbrains.liveEdit.CssSynchronizer
import com.jetbrains.liveEdit.InSingleFileBasedSynchronizer
import com.jetbrains.liveEdit.JavaScriptSynchronizer
import com.jetbrains.liveEdit.LiveEditBundle
import com.jetbrains.liveEdit.LiveEditOptions
import com.jetbrains.liveEdit.PsiSynchronizer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.all
import org.jetbrains.concurrency.collectResults
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.liveEdit.ScriptLiveChangeResult

class ApplicationUpdater {
  /**
   * Concurrent map so that getState's putIfAbsent settles racing creators on a single state per
   * debug process.
   */
  private val processToState = ConcurrentHashMap<XDebugProcess, UpdateState>()

  /**
   * Manual script update: rejects while the process is marked restart-required, resolves EMPTY
   * with no main VM or no pending JS files, and rejects if any effective file is incorrect.
   */
  fun updateScripts(debugProcess: JavaScriptDebugProcess<*>): Promise<UpdateResult> {
    // With notify set, a restart notification that is no longer active is shown again before
    // rejecting.
    if (checkIsBlackListed(debugProcess, true)) {
      return rejectedPromise("blacklisted")
    }

    val vm = debugProcess.mainVm ?: return resolvedPromise(UpdateResult.EMPTY)

    val javaScriptSynchronizer = PsiSynchronizer.EP_NAME.findExtension(JavaScriptSynchronizer::class.java)!!
    val effectiveFileScriptProcessor = EffectiveFileScriptProcessor.getEffectiveFiles(javaScriptSynchronizer.incorrectFiles,
                                                                                     debugProcess, vm)
    // Incorrect files are checked before draining, so on this early return the pending files stay
    // queued for a later attempt.
    if (notifyIfHasIncorrectFiles(effectiveFileScriptProcessor, debugProcess)) {
      return rejectedPromise("incorrect files")
    }
    // Passing null makes collectPendingFiles build a new list; pending files the JS synchronizer
    // cannot handle stay queued.
    val files = collectPendingFiles(null, debugProcess, javaScriptSynchronizer)
    if (files.isEmpty()) {
      return resolvedPromise(UpdateResult.EMPTY)
    }

    return doUpdate(files, debugProcess, vm, javaScriptSynchronizer, null)
  }

  /**
   * The stylesheet half of the Update action: reports incorrect CSS files, else pushes the pending CSS files into
   * the page's stylesheets and stores what was pushed in the reference.
   */
  fun updateStyleSheets(styleSheets: List<RemoteCssStyleSheet>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm, resultRef: AtomicReference<UpdateResult>) {
    val synchronizer = PsiSynchronizer.EP_NAME.findExtension(CssSynchronizer::class.java)!!
    val project = debugProcess.session.project
    if (notifyIfHasIncorrectFiles(CssHelper.collectEffective(styleSheets, synchronizer.incorrectFiles, project, debugProcess.finder), debugProcess)) {
      return
    }
    val files = collectPendingFiles(null, debugProcess, synchronizer)
    // The promise state is read at once, so only an already rejected update skips the result; one
    // still pending counts as done. If sources cannot be collected, doUpdate returns a rejected
    // promise and resultRef is left unchanged.
    if (files.isNotEmpty() &&
        doUpdate(files, debugProcess, vm, synchronizer, CssHelper.createSetSourceExecutor(styleSheets, debugProcess)).state != Promise.State.REJECTED) {
      resultRef.set(UpdateResult(HashSet(files)))
    }
  }

  private inner class MyFileScriptProcessor(
    debugProcess: JavaScriptDebugProcess<*>,
    private val vm: Vm
  ) : FileScriptProcessor(debugProcess) {
    /**
     * Read once per processor and applied to every matched script's source before it is sent.
     */
    val updateConfiguration: UpdateConfiguration? = getUpdateConfiguration(debugProcess)

    /**
     * One promise per matched script, gathered across all files that updateScripts feeds through
     * this processor.
     */
    val totalResult: SmartList<Promise<UpdateScriptResult>> = SmartList<Promise<UpdateScriptResult>>()

    val state: UpdateState = getState(debugProcess)

    /**
     * Must be set for the current file before process runs, since process dereferences it with !!.
     */
    var source: CharSequence? = null

    /**
     * Always returns true, so scanning continues after a match and every script loaded from the
     * current file is updated.
     */
    override fun process(script: Script): Boolean {
      // Scanning goes on after a matching script, so every script loaded from the current file is
      // updated.
      if (isScriptFile(script.url)) {
        var text = source!!
        if (updateConfiguration != null) {
          text = updateConfiguration.preprocessSource(text)
        }
        // file is expected to have been set by the reset call in updateScripts before scripts are
        // scanned.
        totalResult.add(setScriptSource(text, script, vm, file!!, debugProcess, state))
      }
      return true
    }
  }

  /**
   * Every incorrect file gets its own notification; true tells the caller to abort the update.
   */
  fun notifyIfHasIncorrectFiles(incorrectFiles: List<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>): Boolean {
    if (incorrectFiles.isEmpty()) {
      return false
    }

    for (incorrectFile in incorrectFiles) {
      notifyFileHasErrors(incorrectFile, debugProcess)
    }
    return true
  }

  /**
   * Transformed files are not hot-updated: the process is restarted or marked restart-required,
   * and a rejected promise is returned.
   */
  fun autoTriggeredUpdate(result: EffectiveFileScriptProcessor, vm: Vm, synchronizer: InSingleFileBasedSynchronizer): Promise<*> {
    if (!result.transformedFiles.isEmpty()) {
      restartOrNotify(result.debugProcess)
      return rejectedPromise<Any>()
    }
    else {
      return autoTriggeredUpdate(result.effectiveFiles, result.debugProcess, vm, synchronizer, null)
    }
  }

  /**
   * files is mutated: collectPendingFiles appends matching pending files to it, so the caller's
   * list grows. On success, CSS results are passed in the fourth notifyAboutUpdates argument and
   * all others in the third.
   */
  fun autoTriggeredUpdate(files: MutableList<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm, synchronizer: InSingleFileBasedSynchronizer, setSourceExecutor: SetSourceExecutor?): Promise<*> {
    collectPendingFiles(files, debugProcess, synchronizer)
    if (files.isEmpty()) {
      return resolvedPromise<Any>()
    }

    val updateResult = doUpdate(files, debugProcess, vm, synchronizer, setSourceExecutor)
    updateResult.onSuccess {
      if (it.restartRequired) {
        restartOrNotify(debugProcess)
      }
      else if (synchronizer is CssSynchronizer) {
        notifyAboutUpdates(debugProcess, setOf(), UpdateResult.EMPTY, it, true)
      }
      else {
        notifyAboutUpdates(debugProcess, setOf(), it, UpdateResult.EMPTY, true)
      }
    }
    return updateResult
  }

  /**
   * Drains the process's pending set: each file the synchronizer can handle is removed from it and
   * appended to result, which is allocated lazily when null. Example: pending {a.js, b.css} with a
   * JS-only synchronizer returns [a.js] and leaves b.css pending. With no state or nothing pending
   * it returns result or an empty list.
   */
  fun collectPendingFiles(result: MutableList<VirtualFile>?, debugProcess: XDebugProcess, synchronizer: InSingleFileBasedSynchronizer): List<VirtualFile> {
    var result = result
    val pendingFiles: MutableSet<VirtualFile>? = processToState.get(debugProcess)?.modifiedFiles
    if (ContainerUtil.isEmpty(pendingFiles)) {
      return result ?: listOf()
    }

    val iterator = pendingFiles!!.iterator()
    while (iterator.hasNext()) {
      val file = iterator.next()
      if (synchronizer.canHandle(file.fileType, debugProcess.session.project)) {
        iterator.remove()
        if (result == null) {
          result = SmartList()
        }
        result.add(file)
      }
    }
    return result ?: listOf()
  }

  /**
   * Precondition: files is non-empty. sources[i] must belong to files[i], as both update paths
   * index them together.
   */
  fun doUpdate(files: List<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm, synchronizer: InSingleFileBasedSynchronizer, setSourceExecutor: SetSourceExecutor?): Promise<UpdateResult> {
    assert(!files.isEmpty())

    val sources = collectSources(debugProcess, synchronizer, files)
    if (sources == null) {
      // Failed files are re-queued so a later update retries them instead of losing the edits.
      getState(debugProcess).modifiedFiles.addAll(files)
      return rejectedPromise<UpdateResult>()
    }

    if (setSourceExecutor == null) {
      return updateScripts(files, debugProcess, vm, sources)
    }
    else {
      val totalResult = SmartList<Promise<*>>()
      for (i in files.indices) {
        totalResult.addAll(setSourceExecutor.execute(files[i], sources[i]))
      }
      // Once all executor promises settle through all(), the result names every file handed in.
      return all(totalResult).then<UpdateResult> { UpdateResult(HashSet(files)) }
    }
  }

  /**
   * A thread that loses the putIfAbsent race returns the winner's state, so the disposer is
   * registered only once per process. debugProcess must also be a Disposable, or the cast throws.
   */
  private fun getState(debugProcess: XDebugProcess): UpdateState {
    var state = processToState.get(debugProcess)
    if (state == null) {
      state = UpdateState()
      val prevState = processToState.putIfAbsent(debugProcess, state)
      if (prevState != null) {
        return prevState
      }

      // On disposal the state is removed from the map and its notifications are cleared.
      Disposer.register(debugProcess as Disposable, Disposable { clearUpdateState(debugProcess, true) })
    }
    return state
  }

  /**
   * For each file, every script the VM has loaded is scanned, with that file's source set before
   * scanning.
   */
  private fun updateScripts(files: List<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm, sources: Array<CharSequence>): Promise<UpdateResult> {
    val processor = MyFileScriptProcessor(debugProcess, vm)
    for (i in files.indices) {
      processor.reset(files[i])
      processor.source = sources[i]
      vm.scriptManager.forEachScript { processor.process(it) }
    }

    if (processor.totalResult.isEmpty()) {
      return resolvedPromise(UpdateResult.EMPTY)
    }

    // Any CHANGED status returns RESTART_REQUIRED at once. If every status is UNCHANGED the result
    // is EMPTY; any other mix, such as one UNCHANGED and one other status, yields the files of all
    // results, unchanged ones included.
    return processor.totalResult.collectResults()
      .then { results ->
        var unchangedCount = 0
        for (result in results) {
          if (result.status == ScriptLiveChangeResult.ChangeStatus.CHANGED) {
            return@then UpdateResult.RESTART_REQUIRED
          }
          else if (result.status == ScriptLiveChangeResult.ChangeStatus.UNCHANGED) {
            unchangedCount++
          }
        }
        if (unchangedCount == results.size) {
          // Every script reported it was unchanged: nothing was updated.
          UpdateResult.EMPTY
        }
        else {
          UpdateResult(results.map { it.file }.toSet())
        }
      }
  }

  /**
   * With restart-on-failure enabled, the process is restarted and an information notification
   * shown; its SingletonNotificationManager is created once per state and reused. Otherwise the
   * process is marked restart-required and notified only when no notification is active.
   */
  internal fun restartOrNotify(debugProcess: XDebugProcess) {
    if (LiveEditOptions.getInstance().isRestartIfHotSwapFailed) {
      restart(debugProcess)

      val state = getState(debugProcess)
      var notification = state.lastRestartedOnHotSwapFailedNotification
      if (notification == null) {
        notification = SingletonNotificationManager(LiveEditBundle.message("settings.notifications.hotswap.failed"),
                                                    NotificationType.INFORMATION)
        state.lastRestartedOnHotSwapFailedNotification = notification
      }
      val session = debugProcess.session!!
      notification.notify("",
                          session.sessionName + ": " + LiveEditBundle.message("disable.restart.if.hotswap.failed"),
                          session.project) { it.setListener(DISABLE_AUTO_RESTART_IF_HOTSWAP_FAILED_NOTIFICATION_LISTENER) }
    }
    else {
      val notificationItem = markAsRestartRequired(debugProcess)
      if (!notificationItem.hasActiveNotification()) {
        notificationItem.notify(LiveEditBundle.message("restart.required") + LiveEditBundle.message("enable.restart.if.hotswap.failed"))
      }
    }
  }

  /**
   * The first call creates the item and clears pending files; later calls return the same item
   * without clearing again. The item's presence is what checkIsBlackListed tests.
   */
  private fun markAsRestartRequired(debugProcess: XDebugProcess): RestartRequiredNotificationItem {
    val state = getState(debugProcess)
    var notificationItem = state.notificationItem
    if (notificationItem == null) {
      notificationItem = RestartRequiredNotificationItem(debugProcess)
      state.notificationItem = notificationItem
      state.modifiedFiles.clear()
    }
    return notificationItem
  }

  /**
   * Reads the map without getState, so asking about a process never creates state for it.
   */
  fun checkIsBlackListed(debugProcess: XDebugProcess, notify: Boolean): Boolean {
    val state = processToState.get(debugProcess)
    val notificationItem = state?.notificationItem
    if (notificationItem != null) {
      if (notify && !notificationItem.hasActiveNotification()) {
        restartOrNotify(debugProcess)
      }
      return true
    }
    return false
  }

  /**
   * Transformed files cannot be hot-updated, so the process is marked restart-required instead of
   * queuing them.
   */
  fun scheduleUpdateScripts(result: EffectiveFileScriptProcessor) {
    if (result.transformedFiles.isEmpty()) {
      schedule(result.effectiveFiles, result.debugProcess)
    }
    else {
      markAsRestartRequired(result.debugProcess)
    }
  }

  fun schedule(files: List<VirtualFile>, debugProcess: XDebugProcess) {
    // modifiedFiles is a set, so scheduling a file twice keeps one entry.
    getState(debugProcess).modifiedFiles.addAll(files)
  }

  /**
   * remove true drops the whole state, as the disposal hook does; false keeps the state and its
   * pending files and only clears the notifications.
   */
  fun clearUpdateState(debugProcess: XDebugProcess, remove: Boolean) {
    val state = if (remove) processToState.remove(debugProcess) else processToState.get(debugProcess)
    if (state != null) {
      state.notificationItem?.clear()
      state.lastRestartedOnHotSwapFailedNotification?.clear()
    }
  }
}
