/*
 * Pushes edits made in the IDE into browser and JavaScript debug sessions. It covers script and
 * stylesheet updates, DOM attribute and outer-HTML changes, page reloads, and node highlighting.
 * Update work goes through one ApplicationUpdater. DOM edits first turn a selector into a node id
 * through WipDocumentModelManager and then send a protocol command on the VM's command processor.
 * Each VM's stylesheet list is loaded lazily and cached in vmToStylesheetsCache. The same step
 * subscribes a CssEventHandler to that VM's stylesheet and frame events, and the entry is dropped
 * when the VM (or its debug process) is disposed.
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
import com.intellij.util.containers.CollectionFactory
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.reloadPage
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.liveEdit.elementsInspector.DefaultHighlightConfig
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
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Script
import org.jetbrains.wip.BrowserWipVm
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.css.StyleSheetAddedEventData
import org.jetbrains.wip.protocol.css.StyleSheetChangedEventData
import org.jetbrains.wip.protocol.css.StyleSheetRemovedEventData
import org.jetbrains.wip.protocol.dom.SetAttributeValue
import org.jetbrains.wip.protocol.dom.RemoveAttribute
import org.jetbrains.wip.protocol.dom.SetOuterHTML
import org.jetbrains.wip.protocol.dom.HideHighlight
import org.jetbrains.wip.protocol.overlay.HighlightNode
import org.jetbrains.wip.protocol.page.FrameDetachedEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData

class ApplicationInspectorImpl() : ApplicationInspector() {
    /**
     * Maps each VM to its stylesheet loader. Lookups and inserts happen under a lock on this map
     * in getStyleSheets, and the entry is removed by the disposer registered in
     * createAndCacheStylesheetsInfoLoader.
     */
    val vmToStylesheetsCache: MutableMap<WipVm, ListAsyncValueLoader> = CollectionFactory.createSmallMemoryFootprintMap<WipVm, ListAsyncValueLoader>()
    /**
     * The update, scheduling and incorrect-file notification paths below all share this single
     * instance, so they share its pending and update state.
     */
    private val applicationUpdater: ApplicationUpdater = ApplicationUpdater()

    override fun clearUpdateState(debugProcess: XDebugProcess) {
        applicationUpdater.clearUpdateState(debugProcess, false)
    }

    /**
     * With no configuration, or an automatic policy that includes JS, the update starts at once
     * with no flushed elements. Otherwise pending edits are flushed first. For example, MANUAL
     * makes the condition false, so runImmediately runs on a pooled thread and its changed
     * elements are passed on.
     */
    override fun updateApplication(debugProcess: JavaScriptDebugProcess<*>): Promise<*> {
        val updateConfiguration = getUpdateConfiguration(debugProcess)
        if (updateConfiguration == null || (updateConfiguration.getPolicy() != UpdatePolicy.MANUAL && updateConfiguration.includeJSInAutoUpdate())) {
            return doUpdateApplication(debugProcess, emptySet<PsiElement>())
        }
        else {
            // Returned before the pooled task runs; processed(result) later copies the outcome of
            // doUpdateApplication into it.
            val result = AsyncPromise<Any?>()
            ApplicationManager.getApplication().executeOnPooledThread(Runnable {
                val changedElements = LiveEditManager.getInstance().runImmediately()
                doUpdateApplication(debugProcess, changedElements).processed(result)
            })
            return result
        }
    }
    /**
     * The script update always starts first. Only browser Chrome sessions whose script promise is
     * not already rejected also update stylesheets. ActionCallback(2) needs two setDone calls, one
     * from the script branch and one from the stylesheet branch, before doWhenDone notifies. A
     * reject from either branch rejects the whole callback.
     */
    private fun doUpdateApplication(debugProcess: JavaScriptDebugProcess<*>, changedElements: Set<PsiElement>): Promise<*> {
        val scriptCallback = applicationUpdater.updateScripts(debugProcess)
        if (scriptCallback.getState() != Promise.State.REJECTED && debugProcess is BrowserChromeDebugProcess) {
            val callback = ActionCallback(2)
            // Call callback if update is done or promise has error
            val updatedScriptsRef = AtomicReference<UpdateResult>(UpdateResult.EMPTY)
            // Both references start as EMPTY, so a branch that finishes without producing a result
            // (for example, no pending stylesheet files) is reported as empty.
            val updatedStylesheetsRef: AtomicReference<UpdateResult> = AtomicReference<UpdateResult>(UpdateResult.EMPTY)
            scriptCallback.onSuccess(Consumer { scriptUdpate: UpdateResult ->
                updatedScriptsRef.set(scriptUdpate)
                callback.setDone()
            }).onError(Consumer { e: Throwable -> callback.reject(e.message) })
            // Returns a rejected promise without waiting for the script update already started
            // above.
            val vm = debugProcess.mainVm as WipVm? ?: return Promises.rejectedPromise<Any?>()
            getStyleSheets(debugProcess, vm).onSuccess(Consumer { result: List<RemoteCssStyleSheet>? ->
                if (result == null) {
                    return@Consumer
                }
                // Used PsiSynchronizer as a trigger for stylesheets update.
                val cssSynchronizer = PsiSynchronizer.EP_NAME.findExtension(CssSynchronizer::class.java)!!
                val effectiveManagedFiles = CssHelper.collectEffective(result, cssSynchronizer.getIncorrectFiles(), debugProcess.getSession().getProject(), debugProcess.getFinder())
                // A true result rejects the combined callback, so the notification in doWhenDone
                // does not run for this update.
                if (applicationUpdater.notifyIfHasIncorrectFiles(effectiveManagedFiles, debugProcess)) {
                    callback.setRejected()
                    return@Consumer
                }
                // With nothing pending, the stylesheet branch counts as done and its result stays
                // EMPTY.
                val pendingFiles = applicationUpdater.collectPendingFiles(null, debugProcess, cssSynchronizer)
                if (pendingFiles.isEmpty()) {
                    callback.setDone()
                }
                else {
                    // The set-source executor is built from the same stylesheet list that
                    // collectEffective used above.
                    applicationUpdater.doUpdate(pendingFiles, debugProcess, vm, cssSynchronizer, CssHelper.createSetSourceExecutor(result, debugProcess)).onSuccess(Consumer { updateResults: UpdateResult ->
                        updatedStylesheetsRef.set(updateResults)
                        callback.setDone()
                    }).onError(Consumer { e: Throwable ->
                        callback.reject(e.message)
                    })
                }
            }).onError(Consumer { e: Throwable -> callback.reject(e.message) })
            // Runs only once both branches have called setDone, and reads whatever the two
            // references hold at that point.
            val doWhenDone = callback.doWhenDone {
                val updatedScripts = updatedScriptsRef.get()
                val updatedStylesheets = updatedStylesheetsRef.get()
                notifyAboutUpdates(debugProcess, changedElements, updatedScripts, updatedStylesheets)
            }
            return Promises.toPromise(doWhenDone)
        }
        // Sessions other than browser Chrome are notified at once with empty results; the script
        // outcome reaches the caller only through the returned promise.
        notifyAboutUpdates(debugProcess, changedElements, UpdateResult.EMPTY, UpdateResult.EMPTY)
        return scriptCallback
    }

    /**
     * A restart flag on either result takes precedence. For example, scripts false and stylesheets
     * true calls restartOrNotify and skips the five-argument notifyAboutUpdates.
     */
    private fun notifyAboutUpdates(debugProcess: JavaScriptDebugProcess<*>,
                                   updatedFromFlush: Set<PsiElement>,
                                   updatedScripts: UpdateResult,
                                   updatedStylesheets: UpdateResult) {
        if (updatedScripts.restartRequired || updatedStylesheets.restartRequired) {
            applicationUpdater.restartOrNotify(debugProcess)
        }
        else {
            notifyAboutUpdates(debugProcess, updatedFromFlush, updatedScripts, updatedStylesheets, false)
        }
    }

    /**
     * Each browser Chrome session with a BrowserWipVm resolves the selector asynchronously and
     * then replaces that node's outer HTML. If the lookup yields null, the !! throws inside the
     * continuation and no command is sent.
     */
    override fun setOuterHtml(project: Project, selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject, outerHtml: CharSequence) {
        processDebugProcesses(project, BrowserChromeDebugProcess::class) { _, vm, _ ->
            if (vm is BrowserWipVm) {
                WipDocumentModelManager.getForVm(vm).findNodeId(selector).thenAccept({ nodeId ->
                    vm.commandProcessor.send(SetOuterHTML(nodeId!!, outerHtml))
                })
            }
        }
    }

    override fun getUpdatePolicy(debugProcess: XDebugProcess, debugProcessStopped: Boolean): UpdatePolicy {
        // The one-argument call binds to the imported top-level getUpdatePolicy, not to this
        // override, because the arity differs.
        return getUpdatePolicy(debugProcess)
    }

    /**
     * A null value removes the attribute and a non-null value sets it. For example, name "class"
     * with value null sends RemoveAttribute(nodeId, "class").
     */
    override fun setProperty(project: Project, selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject, name: CharSequence, value: CharSequence?, isStyle: Boolean) {
        processDebugProcesses(project, BrowserChromeDebugProcess::class) { _, vm, _ ->
            if (vm is BrowserWipVm) {
                WipDocumentModelManager.getForVm(vm).findNodeId(selector).thenAccept({ nodeId: Int? ->
                                                                                        vm.commandProcessor.send((if (value != null) SetAttributeValue(nodeId!!, name, (value)) else RemoveAttribute(nodeId!!, name)))
                                                                                    }
                )
            }
        }
    }

    override fun setCssProperty(project: Project, file: VirtualFile, cssDeclaration: CssDeclaration, value: CharSequence?) {
        // The identity comparison works because CssFileType.INSTANCE is a singleton. Highlighting
        // is hidden only for real CSS files before the property change goes to every matching
        // stylesheet.
        if (file.getFileType() === CssFileType.INSTANCE) {
            ElementHighlighter.getInstance().hideHighlighting()
        }
        val processor = CssHelper.createSetCssPropertyProcessor(cssDeclaration, value)
        processStyleSheets(project, file, processor)
    }

    /**
     * For each Chrome session, stylesheets are handled at once if already loaded, or else when
     * loading succeeds. A failed load leaves these files unhandled. The policy is read only when
     * the handler runs.
     */
    override fun scheduleUpdateCss(project: Project, files: Collection<VirtualFile>, synchronizer: InSingleFileBasedSynchronizer) {
        processDebugProcesses(project, ChromeDebugProcess::class) { debugProcess, vm, updateConfiguration ->
            val styleSheetsPromise = getStyleSheets(debugProcess, vm as WipVm)
            if (styleSheetsPromise.isSucceeded()) {
                // A timeout of 0 is enough because isSucceeded() already holds.
                val styleSheets: List<RemoteCssStyleSheet> = styleSheetsPromise.blockingGet(0)!!
                val policy = updateConfiguration.getPolicy()
                styleSheetsHandler(styleSheets, files, debugProcess, policy)
            } else {
                styleSheetsPromise.onSuccess(Consumer { styleSheets: List<RemoteCssStyleSheet>? ->
                    val checkedStyleSheets = styleSheets!!
                    val policy = updateConfiguration.getPolicy()
                    styleSheetsHandler(checkedStyleSheets, files, debugProcess, policy)
                })
            }
        }
    }

    /**
     * Holding the map's lock across lookup and creation leaves one loader per VM even under
     * concurrent calls. The VM is the loader's parent disposable when it implements Disposable,
     * otherwise the debug process is; the cast throws if neither does.
     */
    private fun getStyleSheets(debugProcess: ChromeDebugProcess, vm: WipVm): Promise<List<RemoteCssStyleSheet>> {
        synchronized(vmToStylesheetsCache) {
            val stylesheetsLoader = vmToStylesheetsCache.get(vm)
            if (stylesheetsLoader != null) {
                return stylesheetsLoader.get()
            }
            val commandProcessor = vm.commandProcessor
            val parentDisposable: Disposable = (vm as? Disposable) ?: (debugProcess as Disposable)
            return createAndCacheStylesheetsInfoLoader(vm, commandProcessor, parentDisposable, debugProcess.getSession().getProject())
                .get()
        }
    }

    /**
     * Returns early when none of the given files maps to a stylesheet in the list. A MANUAL policy
     * only schedules the files. Any other policy first checks the synchronizer's incorrect files,
     * and an automatic update runs only if none of them is effective.
     */
    private fun styleSheetsHandler(styleSheets: List<RemoteCssStyleSheet>, files: Collection<VirtualFile>, debugProcess: ChromeDebugProcess, policy: UpdatePolicy) {
        val vm = debugProcess.mainVm ?: return
        val cssSynchronizer = PsiSynchronizer.EP_NAME.findExtension(CssSynchronizer::class.java)!!
        val effectiveManagedFiles = CssHelper.collectEffective(styleSheets, files, debugProcess.getSession().getProject(), debugProcess.getFinder())
        if (effectiveManagedFiles.isEmpty()) {
            return
        }
        if (policy == UpdatePolicy.MANUAL) {
            applicationUpdater.schedule(effectiveManagedFiles, debugProcess)
        }
        else {
            val incorrectFiles = CssHelper.collectEffective(styleSheets, cssSynchronizer.getIncorrectFiles(), debugProcess.getSession().getProject(), debugProcess.getFinder())
            if (!applicationUpdater.notifyIfHasIncorrectFiles(incorrectFiles, debugProcess)) {
                applicationUpdater.autoTriggeredUpdate(effectiveManagedFiles, debugProcess, vm, cssSynchronizer, CssHelper.createSetSourceExecutor(styleSheets, debugProcess))
            }
        }
    }

    /**
     * Visits each browser Chrome session with a main WipVm and applies the processor to that VM's
     * stylesheets for the file. This happens right away when the list is loaded, or else once it
     * loads.
     */
    private fun processStyleSheets(project: Project, file: VirtualFile, processor: Processor<RemoteCssStyleSheet>) {
        for (debugProcess in getBrowserChromeDebugProcesses(project)) {
            val vm = debugProcess.mainVm as WipVm? ?: continue
            val fileFinder = debugProcess.getFinder()
            val styleSheetsPromise = getStyleSheets(debugProcess, vm)
            if (styleSheetsPromise.isSucceeded()) {
                CssHelper.processStylesheets(styleSheetsPromise.blockingGet(0)!!, file, fileFinder, processor)
            } else {
                styleSheetsPromise.onSuccess(Consumer { styleSheets: List<RemoteCssStyleSheet>? ->
                    CssHelper.processStylesheets(styleSheets, file, fileFinder, processor)
                })
            }
        }
    }

    /**
     * Must run under the cache lock held by getStyleSheets. The loader is cached before
     * subscribing, and five event types are forwarded, each with its VM, to one CssEventHandler
     * bound to this inspector.
     */
    private fun createAndCacheStylesheetsInfoLoader(vm: WipVm, commandProcessor: WipCommandProcessor,
                                                    disposable: Disposable, project: Project): AsyncValueLoader<List<RemoteCssStyleSheet>> {
        val stylesheetsLoader: ListAsyncValueLoader = ListAsyncValueLoader(commandProcessor)
        vmToStylesheetsCache.put(vm, stylesheetsLoader)
        Disposer.register(disposable, Disposable { vmToStylesheetsCache.remove(vm) })
        val eventHandler = CssEventHandler(this, project)
        commandProcessor.eventMap.addMulti(StyleSheetAddedEventData.TYPE, StyleSheetRemovedEventData.TYPE, FrameDetachedEventData.TYPE,
                FrameNavigatedEventData.TYPE, StyleSheetChangedEventData.TYPE) { data ->
            eventHandler.consume(data, vm)
        }
        // Unchecked cast from ListAsyncValueLoader to the generic loader type expected by callers.
        @Suppress("UNCHECKED_CAST")
        return stylesheetsLoader as AsyncValueLoader<List<RemoteCssStyleSheet>>
    }

    /**
     * The order of checks per session: a MANUAL blacklist check, then the effective or transformed
     * files check, then an AUTO blacklist check. Auto without JS is scheduled just like MANUAL.
     * incorrectVirtualFiles is read from the synchronizer at most once, and only when some session
     * reaches the automatic JS branch.
     */
    override fun scheduleUpdateScrips(project: Project, files: Collection<VirtualFile>, synchronizer: InSingleFileBasedSynchronizer) {
        var incorrectVirtualFiles: Collection<VirtualFile>? = null
        processDebugProcesses(project, JavaScriptDebugProcess::class) { debugProcess, vm, conf ->
            val policy = conf.getPolicy()
            if (policy == UpdatePolicy.MANUAL && applicationUpdater.checkIsBlackListed(debugProcess, false)) {
                return@processDebugProcesses
            }
            val effectiveFileScriptProcessor = EffectiveFileScriptProcessor.getEffective(files, debugProcess, vm)
            if (effectiveFileScriptProcessor.getEffectiveFiles().isEmpty() && effectiveFileScriptProcessor.getTransformedFiles().isEmpty()) {
                return@processDebugProcesses
            }
            if (policy == UpdatePolicy.AUTO && applicationUpdater.checkIsBlackListed(debugProcess, conf.includeJSInAutoUpdate())) {
                return@processDebugProcesses
            }
            if (policy == UpdatePolicy.MANUAL || !conf.includeJSInAutoUpdate()) {
                applicationUpdater.scheduleUpdateScripts(effectiveFileScriptProcessor)
            }
            else {
                if (incorrectVirtualFiles == null) {
                    incorrectVirtualFiles = synchronizer.getIncorrectFiles()
                }
                val incorrectFiles = EffectiveFileScriptProcessor.getEffectiveFiles(incorrectVirtualFiles!!, debugProcess, vm)
                if (!applicationUpdater.notifyIfHasIncorrectFiles(incorrectFiles, debugProcess)) {
                    applicationUpdater.autoTriggeredUpdate(effectiveFileScriptProcessor, vm, synchronizer)
                }
            }
        }
    }

    /**
     * The resolved node id is ignored: once the lookup's promise completes, the page of that VM is
     * reloaded.
     */
    override fun reloadPagesContainingElement(project: Project, selector: CharSequence) {
        processDebugProcesses(project, BrowserChromeDebugProcess::class) { _, vm, _ ->
            if (vm is BrowserWipVm) {
                WipDocumentModelManager.getForVm(vm).findNodeId(selector).thenAccept({ _ ->
                    reloadPage(vm.commandProcessor)
                }
                )
            }
        }
    }

    override fun reloadPagesContainingCss(project: Project, file: VirtualFile) {
        // Every stylesheet matching the file reloads its own page through its own command
        // processor. Returning true lets processing continue to further stylesheets.
        processStyleSheets(project, file, Processor { styleSheet: RemoteCssStyleSheet ->
            reloadPage(styleSheet.commandProcessor)
            true
        }
        )
    }

    override fun reloadPagesContainingScript(project: Project, file: VirtualFile) {
        // Each process that has a VM gets a processor of its own, which reloads through that VM.
        for (debugProcess in getBrowserChromeDebugProcesses(project)) {
            val vm = debugProcess.mainVm ?: continue
            // Reloads the page as soon as a script of the file is found
            val processor = object : FileScriptProcessor(debugProcess, vm) {
                // The reload is sent only when the VM is a WipVm. False is returned either way.
                override fun processScript(script: Script, file: VirtualFile): Boolean {
                    if (vm is WipVm) {
                        reloadPage(vm.commandProcessor)
                    }
                    return false
                }
            }
            processor.reset(file)
            // forEachScript still visits every script. Scripts that come after a match are
            // filtered by the processor's own state, which reset(file) cleared before the walk.
            vm.scriptManager.forEachScript { script: Script ->
                processor.process(script)
            }
        }
    }

    override fun reloadPages(project: Project) {
        // Reloads every browser Chrome session whose VM is a WipVm, with no filtering by file or
        // selector.
        processDebugProcesses(project, BrowserChromeDebugProcess::class) { _, vm, _ ->
            if (vm is WipVm) {
                reloadPage(vm.commandProcessor)
            }
        }
    }

    override fun highlightElement(project: Project, file: VirtualFile, selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject) {
        // The node id is passed on as resolved, with a fresh DefaultHighlightConfig for each
        // command.
        processDebugProcesses(project, BrowserChromeDebugProcess::class) { _, vm, _ ->
            if (vm is BrowserWipVm) {
                WipDocumentModelManager.getForVm(vm).findNodeId(selector).thenAccept({ nodeId ->
                    vm.commandProcessor.send(HighlightNode(DefaultHighlightConfig(), nodeId))
                }
                )
            }
        }
    }

    override fun hideHighlight(project: Project) {
        // Sends HideHighlight to every browser Chrome session whose VM is a BrowserWipVm.
        processDebugProcesses(project, BrowserChromeDebugProcess::class) { _, vm, _ ->
            if (vm is BrowserWipVm) {
                (vm as WipVm).commandProcessor.send(HideHighlight())
            }
        }
    }
}
