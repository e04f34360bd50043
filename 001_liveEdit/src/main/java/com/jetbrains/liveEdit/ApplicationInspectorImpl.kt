/*
 * Connects IDE editing actions to live browser debug sessions: it pushes changed scripts and
 * stylesheets, sets DOM and CSS properties, highlights elements and reloads pages.
 * updateApplication may first flush pending edits on a pooled thread. doUpdateApplication then
 * waits for both the script update and the stylesheet update before it notifies or restarts. Each
 * VM's stylesheet list is loaded through one cached loader in vmToStylesheetsCache, guarded by
 * synchronizing on that map. The entry is dropped when its VM or debug process is disposed.
 * Creating a loader also subscribes a CssEventHandler to that VM's stylesheet and frame events.
 */
package com.jetbrains.liveEdit

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.css.CssDeclaration
import com.intellij.psi.css.CssFileType
import com.intellij.util.Processor
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.liveEdit.highlighting.ElementHighlighter
import com.jetbrains.liveEdit.update.ApplicationUpdater
import com.jetbrains.liveEdit.update.CssEventHandler
import com.jetbrains.liveEdit.update.CssHelper
import com.jetbrains.liveEdit.update.EffectiveFileScriptProcessor
import com.jetbrains.liveEdit.update.FileScriptProcessor
import com.jetbrains.liveEdit.update.ListAsyncValueLoader
import com.jetbrains.liveEdit.update.RemoteCssStyleSheet
import com.jetbrains.liveEdit.update.UpdateResult
import com.jetbrains.liveEdit.update.getUpdateConfiguration
import com.jetbrains.liveEdit.update.getUpdatePolicy
import com.jetbrains.liveEdit.update.notifyAboutUpdates

import gnu.trove.THashMap

import java.util.concurrent.atomic.AtomicReference

import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Script
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.css.StyleSheetAddedEventData
import org.jetbrains.wip.protocol.css.StyleSheetChangedEventData
import org.jetbrains.wip.protocol.css.StyleSheetRemovedEventData
import org.jetbrains.wip.protocol.page.FrameDetachedEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData

class ApplicationInspectorImpl : ApplicationInspector() {
  /**
   * Holds one stylesheet loader per VM. Every read and write goes through
   * synchronized(vmToStylesheetsCache): in getStyleSheets, in the loader creation it calls, and in
   * the disposer.
   */
  val vmToStylesheetsCache: MutableMap<WipVm, ListAsyncValueLoader> = THashMap()

  override fun clearUpdateState(debugProcess: XDebugProcess) {
    applicationUpdater.clearUpdateState(debugProcess, false)
  }

  override fun updateApplication(debugProcess: JavaScriptDebugProcess<*>): Promise<*> {
    val configuration = getUpdateConfiguration(debugProcess)
    // Pending edits are flushed only when a configuration exists and either the policy is MANUAL
    // or JS is left out of auto update. A null configuration goes straight to an update with no
    // flushed elements.
    if (configuration != null &&
        (configuration.policy == UpdatePolicy.MANUAL || !configuration.includeJSInAutoUpdate())) {
      val result = AsyncPromise<Any>()

      // The flush and update run off the calling thread, so an unsettled AsyncPromise is returned
      // at once. processed(result) settles it with the update's outcome.
      ApplicationManager.getApplication().executeOnPooledThread(Runnable {
        val changedElements = LiveEditManager.getInstance().runImmediately()
        doUpdateApplication(debugProcess, changedElements)
            .processed(result)
      })
      return result
    }

    return doUpdateApplication(debugProcess, emptySet())
  }

  private val applicationUpdater = ApplicationUpdater()

  private fun doUpdateApplication(debugProcess: JavaScriptDebugProcess<*>,
                                  changedElements: Set<PsiElement>): Promise<out Any?> {
    val scriptCallback = applicationUpdater.updateScripts(debugProcess)
    val updatedScriptsRef = AtomicReference(UpdateResult.EMPTY)
    val updatedStylesheetsRef = AtomicReference(UpdateResult.EMPTY)
    // If the script update is already rejected, or the process is not a BrowserChromeDebugProcess,
    // stylesheets are skipped. Notification then runs immediately with both results still EMPTY,
    // and the script promise is returned unchanged.
    if (scriptCallback.state == Promise.State.REJECTED || debugProcess !is BrowserChromeDebugProcess) {
      notifyAboutUpdates(debugProcess,
          changedElements,
          updatedScriptsRef.get(),
          updatedStylesheetsRef.get())
      return scriptCallback
    }
    else {
      // becomes done once both scripts and style sheets are updated
      val callback = ActionCallback(2)
      // The script success and the stylesheet success each call setDone once, so the two-count
      // callback finishes only when both arrive. Either error rejects it.
      scriptCallback
        .onSuccess {
          updatedScriptsRef.set(it)
          callback.setDone()
        }
        .onError {
          callback.setRejected()
        }
      // Without a main VM the caller gets a rejected promise, and this path sends no notification.
      val mainVm = debugProcess.mainVm ?: return Promises.rejectedPromise<Any?>()
      getStyleSheets(debugProcess, mainVm)
        .onSuccess {
          // updateStyleSheets gets the reference so it can store its UpdateResult, which the final
          // notification reads.
          applicationUpdater.updateStyleSheets(it,
              debugProcess,
              mainVm,
              updatedStylesheetsRef)
          callback.setDone()
        }
        .onError {
          callback.setRejected()
        }
      // Notification waits until both counts are done and reads whichever results the two refs
      // hold by then.
      return Promises.toPromise(callback.doWhenDone {
        notifyAboutUpdates(debugProcess,
            changedElements,
            updatedScriptsRef.get(),
            updatedStylesheetsRef.get())
      })
    }
  }

  private fun notifyAboutUpdates(debugProcess: JavaScriptDebugProcess<*>,
                                 updatedFromFlush: Set<PsiElement>,
                                 updatedScripts: UpdateResult,
                                 updatedStylesheets: UpdateResult) {
    // If either result needs a restart, restartOrNotify replaces the regular notification. The
    // five-argument call resolves to the imported top-level function, not to this four-parameter
    // member.
    if (!updatedScripts.restartRequired && !updatedStylesheets.restartRequired) {
      notifyAboutUpdates(debugProcess, updatedFromFlush, updatedScripts, updatedStylesheets, false)
    }
    else {
      applicationUpdater.restartOrNotify(debugProcess)
    }
  }

  /**
   * Only BrowserChromeDebugProcess sessions receive the change. selectorSubject is not passed on.
   */
  override fun setOuterHtml(project: Project,
                            selector: CharSequence,
                            selectorSubject: ApplicationInspector.SelectorSubject,
                            outerHtml: CharSequence) {
    processDebugProcesses(project, BrowserChromeDebugProcess::class) { debugProcess, _, _ ->
      debugProcess.setOuterHtml(selector, outerHtml)
    }
  }

  /**
   * debugProcessStopped is ignored. The one-argument call resolves to the imported top-level
   * getUpdatePolicy.
   */
  override fun getUpdatePolicy(debugProcess: XDebugProcess, debugProcessStopped: Boolean): UpdatePolicy {
    return getUpdatePolicy(debugProcess)
  }

  override fun setProperty(project: Project,
                           selector: CharSequence,
                           selectorSubject: ApplicationInspector.SelectorSubject,
                           name: CharSequence,
                           value: CharSequence?,
                           isStyle: Boolean) {
    processDebugProcesses(project, BrowserChromeDebugProcess::class) { debugProcess, _, _ ->
      debugProcess.setProperty(selector, name, value)
    }
  }

  override fun setCssProperty(project: Project, file: VirtualFile, cssDeclaration: CssDeclaration, value: CharSequence?) {
    // Highlighting is hidden only when the file's type is exactly the CSS file type. The property
    // is still applied to matching stylesheets for other file types.
    if (file.fileType === CssFileType.INSTANCE) {
      ElementHighlighter.getInstance().hideHighlighting()
    }
    processStyleSheets(project, file, CssHelper.createSetCssPropertyProcessor(cssDeclaration, value))
  }

  override fun scheduleUpdateCss(project: Project, files: Collection<VirtualFile>, synchronizer: InSingleFileBasedSynchronizer) {
    // The vm is cast to WipVm, so each ChromeDebugProcess passed here must supply a WipVm. The
    // handler runs only once the stylesheet list loads successfully.
    processDebugProcesses(project, ChromeDebugProcess::class) { debugProcess, vm, configuration ->
      getStyleSheets(debugProcess, vm as WipVm)
        .onSuccess { styleSheetsHandler(it, files, debugProcess, configuration.policy) }
    }
  }

  /**
   * The first call for a VM creates and caches a loader, and later calls reuse it. The whole
   * lookup and creation happens under the map lock, so two threads cannot create two loaders for
   * one VM.
   */
  private fun getStyleSheets(debugProcess: ChromeDebugProcess, vm: WipVm): Promise<List<RemoteCssStyleSheet>> {
    synchronized(vmToStylesheetsCache) {
      val stylesheets = vmToStylesheetsCache.get(vm)
      if (stylesheets != null) {
        return stylesheets.get()
      }
      return createAndCacheStylesheetsInfoLoader(vm,
          vm.commandProcessor,
          vm as? Disposable ?: debugProcess as Disposable,
          debugProcess.session.project).get()
    }
  }

  private fun createAndCacheStylesheetsInfoLoader(vm: WipVm,
                                                  commandProcessor: WipCommandProcessor,
                                                  parent: Disposable,
                                                  project: Project): AsyncValueLoader<List<RemoteCssStyleSheet>> {
    val loader = ListAsyncValueLoader(commandProcessor)
    // The put happens inside the lock held by getStyleSheets.
    vmToStylesheetsCache.put(vm, loader)
    // The removal takes the same lock, so disposal cannot race a concurrent lookup. The next
    // request after disposal builds a fresh loader.
    Disposer.register(parent, Disposable { synchronized(vmToStylesheetsCache) { vmToStylesheetsCache.remove(vm) } })
    val handler = CssEventHandler(this, project)
    // The subscription is made once per cached loader. Stylesheet added, removed and changed
    // events, plus frame detach and navigation events, are routed to the handler together with
    // this VM.
    commandProcessor.eventMap.addMulti(
        arrayOf(StyleSheetAddedEventData.TYPE, StyleSheetRemovedEventData.TYPE,
            FrameDetachedEventData.TYPE, FrameNavigatedEventData.TYPE,
            StyleSheetChangedEventData.TYPE)) { handler.handle(it, vm) }
    return loader
  }

  override fun scheduleUpdateScrips(project: Project,
                                    files: Collection<VirtualFile>,
                                    synchronizer: InSingleFileBasedSynchronizer) {
    // The incorrect-file list is fetched from the synchronizer at most once per call and shared by
    // all processes that reach the auto-update branch.
    var incorrectVirtualFiles: List<VirtualFile>? = null
    processDebugProcesses(project, JavaScriptDebugProcess::class) { debugProcess, vm, configuration ->
      val policy = configuration.policy
      // Under MANUAL the blacklist check runs before effective files are computed. Under AUTO it
      // runs only after there is something to update, and it takes the include-JS flag into
      // account.
      if (policy == UpdatePolicy.MANUAL && applicationUpdater.checkIsBlackListed(debugProcess, false)) {
        return@processDebugProcesses
      }

      val filesRef = EffectiveFileScriptProcessor.getEffective(files,
          debugProcess,
          vm)
      // No effective or transformed files means this process has no scripts affected by the
      // change.
      if (filesRef.effectiveFiles.isEmpty() && filesRef.transformedFiles.isEmpty()) {
        return@processDebugProcesses
      }

      if (policy == UpdatePolicy.AUTO && applicationUpdater.checkIsBlackListed(debugProcess, configuration.includeJSInAutoUpdate())) {
        return@processDebugProcesses
      }

      // This uses the same rule as updateApplication: MANUAL or JS-excluded sessions only queue
      // the update, and the rest update automatically.
      if (policy == UpdatePolicy.MANUAL || !configuration.includeJSInAutoUpdate()) {
        applicationUpdater.scheduleUpdateScripts(filesRef)
      }
      else {
        if (incorrectVirtualFiles == null) {
          incorrectVirtualFiles = synchronizer.incorrectFiles
        }
        val incorrectRef = EffectiveFileScriptProcessor.getEffectiveFiles(incorrectVirtualFiles!!,
            debugProcess,
            vm)
        // Auto update is skipped when any incorrect file maps to this process.
        // notifyIfHasIncorrectFiles reports those files instead.
        if (!applicationUpdater.notifyIfHasIncorrectFiles(incorrectRef, debugProcess)) {
          applicationUpdater.autoTriggeredUpdate(filesRef,
              vm,
              synchronizer)
        }
      }
    }
  }

  override fun reloadPagesContainingElement(project: Project, selector: CharSequence) {
    processDebugProcesses(project, BrowserChromeDebugProcess::class) { debugProcess, _, _ ->
      debugProcess.reloadPagesContainingElement(selector)
    }
  }

  override fun reloadPagesContainingCss(project: Project, file: VirtualFile) {
    processStyleSheets(project, file, Processor { styleSheet ->
      styleSheet.reloadPage()
      true
    })
  }

  override fun reloadPagesContainingScript(project: Project, file: VirtualFile) {
    // A processor is reused across loop steps only while the debug process stays the same.
    // reset(file) points it at the edited file before any scripts are fed to it.
    var processor: FileScriptProcessor? = null
    for (debugProcess in getBrowserChromeDebugProcesses(project)) {
      val vm = debugProcess.mainVm ?: continue
      // Each process that has a main VM gets a processor of its own, which reloads that process's
      // page.
      if (processor?.debugProcess != debugProcess) {
        processor = object : FileScriptProcessor(debugProcess) {
          override fun onScriptFound(script: Script) {
            debugProcess.reloadPage(vm)
          }
        }
        processor!!.reset(file)
      }

      // Every script known to the VM is offered to the processor. onScriptFound reloads the page
      // each time the processor reports a script.
      vm.scriptManager.forEachScript { processor!!.process(it) }
    }
  }

  override fun reloadPages(project: Project) {
    processDebugProcesses(project, BrowserChromeDebugProcess::class) { debugProcess, _, _ ->
      debugProcess.reloadPage()
    }
  }

  override fun highlightElement(project: Project,
                                file: VirtualFile,
                                selector: CharSequence,
                                selectorSubject: ApplicationInspector.SelectorSubject) {
    processDebugProcesses(project, BrowserChromeDebugProcess::class) { debugProcess, _, _ ->
      debugProcess.highlightElement(selector)
    }
  }

  override fun hideHighlight(project: Project) {
    processDebugProcesses(project, BrowserChromeDebugProcess::class) { debugProcess, _, _ ->
      debugProcess.hideHighlight()
    }
  }

  private fun styleSheetsHandler(styleSheets: List<RemoteCssStyleSheet>,
                                 files: Collection<VirtualFile>,
                                 debugProcess: ChromeDebugProcess,
                                 policy: UpdatePolicy) {
    val vm = debugProcess.mainVm ?: return
    // The CssSynchronizer extension must be registered, or the !! throws.
    val synchronizer = PsiSynchronizer.EP_NAME.findExtension(CssSynchronizer::class.java)!!
    val effectiveFiles = CssHelper.collectEffective(styleSheets,
        files,
        debugProcess.session.project,
        debugProcess.finder)
    if (effectiveFiles.isEmpty()) {
      return
    }

    // MANUAL only queues the stylesheets. Any other policy checks incorrect CSS files first, like
    // the script path.
    if (policy == UpdatePolicy.MANUAL) {
      applicationUpdater.schedule(effectiveFiles, debugProcess)
    }
    else {
      val incorrectFiles = synchronizer.incorrectFiles
      val incorrectEffectiveFiles = CssHelper.collectEffective(styleSheets,
          incorrectFiles,
          debugProcess.session.project,
          debugProcess.finder)
      if (!applicationUpdater.notifyIfHasIncorrectFiles(incorrectEffectiveFiles, debugProcess)) {
        // The set-source executor is built over the same stylesheet list, so auto update writes
        // back to the sheets that were matched.
        applicationUpdater.autoTriggeredUpdate(effectiveFiles,
            debugProcess,
            vm,
            synchronizer,
            CssHelper.createSetSourceExecutor(styleSheets, debugProcess))
      }
    }
  }

  private fun processStyleSheets(project: Project, file: VirtualFile, processor: Processor<RemoteCssStyleSheet>) {
    for (debugProcess in getBrowserChromeDebugProcesses(project)) {
      val vm = debugProcess.mainVm ?: continue
      val fileFinder = debugProcess.finder
      val asyncResult = getStyleSheets(debugProcess, vm)
      // A list that has already loaded is processed synchronously; blockingGet(0) does not wait
      // because the promise is already succeeded. Otherwise processing is deferred until success,
      // and a failed load processes nothing.
      if (asyncResult.isSucceeded) {
        CssHelper.processStylesheets(asyncResult.blockingGet(0)!!, file, fileFinder, processor)
        continue
      }

      asyncResult
          .onSuccess { CssHelper.processStylesheets(it, file, fileFinder, processor) }
    }
  }
}
