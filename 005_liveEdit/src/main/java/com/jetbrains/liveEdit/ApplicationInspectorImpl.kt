/*
 * Carries out live-edit inspector operations against the project's Chrome debug processes. DOM
 * actions such as outer HTML, properties, highlighting and page reloads are sent to each active
 * VM, either through its remote debugger or as WIP protocol requests. CSS and script edits go
 * through ApplicationUpdater and are scheduled or applied according to each process's update
 * policy. The stylesheet list of each WipVm is loaded once by a ListAsyncValueLoader and cached in
 * vmToStylesheetsCache under that map's lock. The cache entry is dropped when its Disposable
 * parent is disposed, and a CssEventHandler is subscribed to that VM's stylesheet and frame
 * events.
 */
package com.jetbrains.liveEdit

import com.intellij.chromeConnector.debugger.ChromeDebugProcess
import com.intellij.chromeConnector.extension.JbWipVm
import com.intellij.chromeConnector.extension.RemoteDebugger
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Getter
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.css.CssDeclaration
import com.intellij.psi.css.CssFileType
import com.intellij.util.Consumer
import com.intellij.util.Processor
import com.intellij.util.containers.EmptyIterator
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.javascript.debugger.JavaScriptDebugProcess
import com.jetbrains.liveEdit.highlighting.ElementHighlighter
import com.jetbrains.liveEdit.update.ApplicationUpdater
import com.jetbrains.liveEdit.update.CssEventHandler
import com.jetbrains.liveEdit.update.CssHelper
import com.jetbrains.liveEdit.update.EffectiveFileScriptProcessor
import com.jetbrains.liveEdit.update.FileScriptProcessor
import com.jetbrains.liveEdit.update.ListAsyncValueLoader
import com.jetbrains.liveEdit.update.RemoteCssStyleSheet
import gnu.trove.THashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.DebugProcessImpl
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.css.StyleSheetAddedEventData
import org.jetbrains.wip.protocol.css.StyleSheetChangedEventData
import org.jetbrains.wip.protocol.css.StyleSheetRemovedEventData
import org.jetbrains.wip.protocol.dom.Requests
import org.jetbrains.wip.protocol.page.FrameDetachedEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData

fun getChromiumDebugProcesses(project: Project): List<ChromeDebugProcess> = XDebuggerManager.getInstance(project).getDebugProcesses(ChromeDebugProcess::class.java)

/**
 * The subject is sent by its enum ordinal, so reordering the SelectorSubject constants changes the
 * number the page receives.
 */
private fun doHighlight(selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject, remoteDebugger: RemoteDebugger) {
  remoteDebugger.sendInspectorCommand("Dom", "highlightElement", remoteDebugger.tabId, selector, selectorSubject.ordinal)
}

/**
 * A disposed project or a project with no Chrome processes gets an empty iterator, so the debugger
 * manager is not queried after disposal.
 */
private fun getActiveJbVmIterator(project: Project): Iterator<JbWipVm> {
  if (project.isDisposed) {
    return EmptyIterator.getInstance()
  }

  val processes = getChromiumDebugProcesses(project)
  return if (processes.isEmpty()) EmptyIterator.getInstance() else ActiveVmIterator(processes)
}

/**
 * This works like getActiveJbVmIterator but yields WipVm instances; hideHighlight later tells
 * JbWipVm ones apart from the others.
 */
private fun getActiveWipVmIterator(project: Project): Iterator<WipVm> {
  if (project.isDisposed) {
    return EmptyIterator.getInstance()
  }

  val processes = getChromiumDebugProcesses(project)
  return if (processes.isEmpty()) EmptyIterator.getInstance() else ActiveWipVmIterator(processes)
}

/**
 * The consumer runs once for each process of the class that has a VM and whose policy is not
 * DISABLED; processes without a VM are skipped silently.
 */
private fun <T : DebugProcessImpl<*>> processDebugProcesses(project: Project, aClass: KClass<T>, consumer: (T, Vm, UpdatePolicy) -> Unit) {
  for (debugProcess in XDebuggerManager.getInstance(project).getDebugProcesses(aClass.java)) {
    val vm = debugProcess.vm ?: continue

    val policy = ApplicationUpdater.getUpdatePolicy(debugProcess)
    if (policy == UpdatePolicy.DISABLED) {
      continue
    }
    consumer(debugProcess as T, vm, policy)
  }
}

@Suppress("MemberVisibilityCanBePrivate")
class ApplicationInspectorImpl : ApplicationInspector() {
  /**
   * Holds one stylesheet loader per WipVm. THashMap is not synchronized, so the reads, the insert
   * and the dispose-time removal all take place under this map's monitor.
   */
  val vmToStylesheetsCache: MutableMap<WipVm, ListAsyncValueLoader> = THashMap()
  private val applicationUpdater = ApplicationUpdater()

  companion object {
    val LOG = Logger.getInstance(ApplicationInspectorImpl::class.java)
  }

  override fun clearUpdateState(debugProcess: XDebugProcess) {
    applicationUpdater.clearUpdateState(debugProcess, false)
  }

  override fun updateApplication(debugProcess: JavaScriptDebugProcess<*>): Promise<*> {
    // The counter tracks update sources that may still have work. It starts at 1 for the script
    // side and is raised by 1 for the stylesheet side, and both updateScripts and doUpdate receive
    // it. The "nothing to update" notice appears only when it ends at 0. For example, if the
    // scripts lowered it to 0, the CSS branch lifts it to 1, and finding no pending files brings
    // it back to 0, which triggers the notice.
    val nothingToUpdateCounter = AtomicInteger(1)
    val scriptCallback = applicationUpdater.updateScripts(debugProcess, nothingToUpdateCounter)
    // A rejected script update, or a process that is not Chrome, means no stylesheet pass, so the
    // script promise is returned as it is.
    if (scriptCallback.state == Promise.State.REJECTED || debugProcess !is ChromeDebugProcess) {
      if (nothingToUpdateCounter.get() == 0) {
        ApplicationUpdater.notifyNothingToUpdate(debugProcess)
      }

      return scriptCallback
    }
    else {
      nothingToUpdateCounter.incrementAndGet()
      // This callback completes only after two setDone calls, one from the script promise and one
      // from the stylesheet branch. A rejection from either side rejects the whole callback.
      val callback = ActionCallback(2)
      scriptCallback.done {
        callback.setDone()
      }.rejected { callback.reject(it.message) }

      // Without a WipVm the stylesheets cannot be reached, so the update is reported as rejected.
      val vm = debugProcess.vm as WipVm? ?: return Promise.REJECTED as Promise<*>

      getStyleSheets(debugProcess, vm).done(Consumer<List<RemoteCssStyleSheet>?> { remoteStyleSheets ->
        if (remoteStyleSheets == null) {
          return@Consumer
        }
        val synchronizer = PsiSynchronizer.EP_NAME.findExtension(CssSynchronizer::class.java)
        // If any stylesheet backed by a file the synchronizer marks as incorrect is in use, the
        // user is notified and the CSS half is rejected instead of pushing broken sources.
        if (applicationUpdater.notifyIfHasIncorrectFiles(CssHelper.collectEffective(remoteStyleSheets, synchronizer.incorrectFiles,
                                                                                    debugProcess.session.project,
                                                                                    debugProcess.finder), debugProcess)) {
          callback.setRejected()
          return@Consumer
        }

        // When no CSS files are pending, the stylesheet side counts as having nothing to update
        // and completes its half of the callback.
        val files = applicationUpdater.collectPendingFiles(null, debugProcess, synchronizer)
        if (files.isEmpty()) {
          nothingToUpdateCounter.decrementAndGet()
          callback.setDone()
          return@Consumer
        }

        // The set-source executor is built from the loaded remote stylesheets, so doUpdate writes
        // each pending file into the matching sheet of this VM.
        applicationUpdater
          .doUpdate(files, debugProcess, vm, synchronizer, CssHelper.createSetSourceExecutor(remoteStyleSheets, debugProcess),
                    nothingToUpdateCounter)
          .done {
            callback.setDone()
          }.rejected { callback.reject(it.message) }
      }).rejected { callback.reject(it.message) }
      // The notice check runs in doWhenDone, so it happens only after both halves succeed, once
      // the counter has its final value.
      return Promise.wrapAsVoid(callback.doWhenDone(Runnable {
        if (nothingToUpdateCounter.get() == 0) {
          ApplicationUpdater.notifyNothingToUpdate(debugProcess)
        }
      }))
    }
  }

  override fun setOuterHtml(project: Project,
                            selector: CharSequence,
                            selectorSubject: SelectorSubject,
                            outerHtml: CharSequence) {
    // Only JbWipVm VMs receive the command; other VMs and processes with a DISABLED policy are
    // left unchanged.
    processDebugProcesses(project, ChromeDebugProcess::class, { debugProcess, vm, policy ->
      if (vm is JbWipVm) {
        vm.remoteDebugger.run {
          sendInspectorCommand("Dom", "setOuterHtml",
                               tabId, selector, selectorSubject.ordinal, outerHtml)
        }
      }
    })
  }

  override fun getUpdatePolicy(debugProcess: XDebugProcess, debugProcessStopped: Boolean): UpdatePolicy {
    return ApplicationUpdater.getUpdatePolicy(debugProcess)
  }

  override fun setProperty(project: Project,
                           selector: CharSequence,
                           selectorSubject: SelectorSubject,
                           name: CharSequence,
                           value: CharSequence?,
                           isStyle: Boolean) {
    // This goes to every active JbWipVm without checking the update policy, unlike setOuterHtml. A
    // null value is passed through unchanged.
    getActiveJbVmIterator(project).forEach {
      it.remoteDebugger.run {
        sendInspectorCommand("Dom", "setProperty", tabId, selector, selectorSubject.ordinal, name, value, isStyle)
      }
    }
  }

  override fun setCssProperty(project: Project,
                              file: VirtualFile,
                              cssDeclaration: CssDeclaration,
                              value: CharSequence?) {
    // The element highlight is hidden only when the edited file is a real CSS file, and this
    // happens before the property change is applied to the matching stylesheets.
    if (file.fileType === CssFileType.INSTANCE) {
      ElementHighlighter.getInstance().hideHighlighting()
    }
    processStyleSheets(project, file, CssHelper.createSetCssPropertyProcessor(cssDeclaration, value))
  }

  override fun scheduleUpdateCss(project: Project, files: Collection<VirtualFile>, synchronizer: InSingleFileBasedSynchronizer) {
    // The Ref is shared by every process in this call, so styleSheetsHandler reads
    // synchronizer.incorrectFiles at most once and the later processes reuse the result.
    val incorrectFiles = Ref.create<List<VirtualFile>?>()
    processDebugProcesses(project, ChromeDebugProcess::class, { debugProcess, vm, policy ->
      val asyncResult = getStyleSheets(debugProcess, vm as WipVm)
      // If the stylesheets are already loaded, they are handled at once on this thread; otherwise
      // handling waits until the loader finishes.
      if (asyncResult.state == Promise.State.FULFILLED) {
        styleSheetsHandler((asyncResult as Getter<List<RemoteCssStyleSheet>>).get(), files, debugProcess, policy, incorrectFiles)
      }
      else {
        asyncResult.done(Consumer<List<RemoteCssStyleSheet>> { styleSheets ->
          styleSheetsHandler(styleSheets, files, debugProcess, policy, incorrectFiles)
        })
      }
    })
  }

  /**
   * This returns the cached loader's promise for the VM, or creates and caches a new loader on the
   * first request for it.
   */
  private fun getStyleSheets(debugProcess: ChromeDebugProcess, vm: WipVm): Promise<List<RemoteCssStyleSheet>> {
    // because it should be thread safe
    synchronized (vmToStylesheetsCache) {
      var cache = vmToStylesheetsCache[vm]
      if (cache != null) {
        return cache.get()
      }

      val commandProcessor = vm.commandProcessor
      // The loader is created while the lock is still held, so two threads cannot register two
      // loaders for the same VM. Its lifetime is tied to the VM when the VM is Disposable, and to
      // the debug process otherwise.
      return createAndCacheStylesheetsInfoLoader(vm, commandProcessor, if (vm is Disposable) vm else debugProcess, debugProcess.session.project)
        .get()
    }
  }


  private fun styleSheetsHandler(styleSheets: List<RemoteCssStyleSheet>,
                                 files: Collection<VirtualFile>,
                                 debugProcess: ChromeDebugProcess,
                                 policy: UpdatePolicy,
                                 incorrectFiles: Ref<List<VirtualFile>?>) {
    val vm = debugProcess.vm ?: return

    val synchronizer = PsiSynchronizer.EP_NAME.findExtension(CssSynchronizer::class.java)
    // Only the given files that back a loaded remote stylesheet are kept, and when none remain
    // there is nothing to do.
    val effectiveFiles = CssHelper.collectEffective(styleSheets, files, debugProcess.session.project, debugProcess.finder)
    if (effectiveFiles.isEmpty()) {
      return
    }

    // Under MANUAL the files are only queued; any other policy that reaches this point pushes them
    // right away after the incorrect-file check.
    if (policy == UpdatePolicy.MANUAL) {
      applicationUpdater.schedule(effectiveFiles, debugProcess)
    }
    else {
      val setSourceExecutor = CssHelper.createSetSourceExecutor(styleSheets, debugProcess)
      // The incorrect-file list is filled on first use and then reused by the other processes in
      // the same scheduleUpdateCss call.
      if (incorrectFiles.get() == null) {
        incorrectFiles.set(synchronizer.incorrectFiles)
      }
      if (applicationUpdater.notifyIfHasIncorrectFiles(CssHelper.collectEffective(styleSheets, incorrectFiles.get(),
                                                                                  debugProcess.session.project, debugProcess.finder),
                                                       debugProcess)) {
        return
      }
      applicationUpdater.autoTriggeredUpdate(effectiveFiles, debugProcess, vm, synchronizer, setSourceExecutor)
    }
  }

  /**
   * For each Chrome process with a WipVm, the processor is applied to the stylesheets that map to
   * the file, either now or once the sheets have loaded.
   */
  private fun processStyleSheets(project: Project, file: VirtualFile, processor: Processor<RemoteCssStyleSheet>) {
    getChromiumDebugProcesses(project).forEach {
      val vm = it.vm as WipVm? ?: return@forEach
      val fileFinder = it.finder
      val cache = getStyleSheets(it, vm)
      if (cache.state == Promise.State.FULFILLED) {
        CssHelper.processStylesheets((cache as Getter<List<RemoteCssStyleSheet>>).get(), file, fileFinder, processor)
      }
      else {
        cache.done(Consumer<List<RemoteCssStyleSheet>> {
          CssHelper.processStylesheets(it, file, fileFinder, processor)
        })
      }
    }
  }

  /**
   * This is called only from getStyleSheets with the cache lock held, which makes the
   * unsynchronized put safe from races there. The dispose hook takes the lock itself because it
   * runs later. The CssEventHandler receives stylesheet added, removed and changed events as well
   * as frame detach and navigation events.
   */
  private fun createAndCacheStylesheetsInfoLoader(vm: WipVm,
                                                  commandProcessor: WipCommandProcessor,
                                                  parent: Disposable,
                                                  project: Project): AsyncValueLoader<List<RemoteCssStyleSheet>> {
    val loader = ListAsyncValueLoader(commandProcessor)
    vmToStylesheetsCache.put(vm, loader)
    Disposer.register(parent, object : Disposable {
      override fun dispose() {
        synchronized (vmToStylesheetsCache) {
          vmToStylesheetsCache.remove(vm)
        }
      }
    })
    commandProcessor.eventMap.addMulti(CssEventHandler(this, project), StyleSheetAddedEventData.TYPE,
                                       StyleSheetRemovedEventData.TYPE, FrameDetachedEventData.TYPE, FrameNavigatedEventData.TYPE,
                                       StyleSheetChangedEventData.TYPE)
    return loader
  }

  override fun scheduleUpdateScrips(project: Project, files: Collection<VirtualFile>, synchronizer: InSingleFileBasedSynchronizer) {
    // Like the Ref in scheduleUpdateCss, this list is fetched from the synchronizer at most once
    // per call and shared by every process.
    var incorrectVirtualFiles: List<VirtualFile>? = null
    processDebugProcesses(project, JavaScriptDebugProcess::class,
                          { debugProcess, vm, policy ->
                            if (policy == UpdatePolicy.MANUAL && applicationUpdater.checkIsBlackListed(debugProcess, false)) {
                              return@processDebugProcesses
                            }

                            val result = EffectiveFileScriptProcessor.getEffective(files, debugProcess, vm)
                            // A process is skipped only when the edit affects neither its scripts
                            // directly nor any transformed file.
                            if (result.effectiveFiles.isEmpty() && result.transformedFiles.isEmpty()) {
                              return@processDebugProcesses
                            }
                            else if (policy == UpdatePolicy.AUTO && applicationUpdater.checkIsBlackListed(debugProcess, true)) {
                              return@processDebugProcesses
                            }

                            if (policy == UpdatePolicy.MANUAL) {
                              applicationUpdater.scheduleUpdateScripts(result)
                            }
                            else {
                              if (incorrectVirtualFiles == null) {
                                incorrectVirtualFiles = synchronizer.incorrectFiles
                              }
                              // The automatic update runs only when none of the synchronizer's
                              // incorrect files map to scripts of this VM; otherwise the user is
                              // notified instead.
                              if (!applicationUpdater.notifyIfHasIncorrectFiles(
                                  EffectiveFileScriptProcessor.getEffectiveFiles(incorrectVirtualFiles!!, debugProcess, vm), debugProcess)) {
                                applicationUpdater.autoTriggeredUpdate(result, vm, synchronizer)
                              }
                            }
                          })
  }

  override fun reloadPagesContainingElement(project: Project, selector: CharSequence) {
    // The reload request goes through the remote debugger, so only JbWipVm tabs are reloaded here.
    getActiveJbVmIterator(project).forEach { vm ->
      vm.remoteDebugger.run {
        sendInspectorCommand("Dom", "reloadPagesContainingElement", tabId, selector)
      }
    }
  }

  override fun reloadPagesContainingCss(project: Project, file: VirtualFile) {
    processStyleSheets(project, file, Processor { styleSheet ->
      ChromeDebugProcess.reloadPage(styleSheet.commandProcessor)
      // Returning true lets processing continue, so every stylesheet matching the file triggers
      // its own reload call.
      true
    })
  }

  override fun reloadPagesContainingScript(project: Project, file: VirtualFile) {
    // Each VM gets a processor of its own, made with that VM and its process.
    getChromiumDebugProcesses(project).forEach {
      val vm = it.vm ?: return@forEach
      // reloads the page once a script of the file is found
      val processor = object : FileScriptProcessor(vm, it) {
        override fun processScript(script: Script): Boolean {
          ChromeDebugProcess.reloadPage((vm as WipVm).commandProcessor)
          // Returning false stops the walk at the first matching script, so each VM reloads at
          // most once.
          return false
        }
      }
      // reset binds the processor to the file and has to happen before forEachScript walks the
      // scripts.
      processor.reset(file)
      // The processor sends reload commands through the VM whose scripts it walks.
      vm.scriptManager.forEachScript(processor)
    }
  }

  override fun reloadPages(project: Project) {
    // Every active WipVm is reloaded, whether or not it is a JbWipVm.
    getActiveWipVmIterator(project).forEach { vm ->
      ChromeDebugProcess.reloadPage(vm.commandProcessor)
    }
  }

  override fun highlightElement(project: Project, file: VirtualFile, selector: CharSequence, selectorSubject: SelectorSubject) {
    // The highlight is shown in each active JbWipVm's tab and is sent with the same ordinal
    // encoding as doHighlight.
    getActiveJbVmIterator(project).forEach { vm ->
      vm.remoteDebugger.let {
        doHighlight(selector, selectorSubject, it)
      }
    }
  }

  override fun hideHighlight(project: Project) {
    getActiveWipVmIterator(project).forEach { vm ->
      if (vm is JbWipVm) {
        vm.remoteDebugger.run {
          sendInspectorCommand("Dom", "hideHighlight", tabId)
        }
      }
      else {
        vm.commandProcessor.send(Requests.hideHighlight())
      }
    }
  }
}
