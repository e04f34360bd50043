/*
 * Wraps the stylesheets of a page reached through a WIP command processor. Each
 * RemoteCssStyleSheet reads and replaces its text by stylesheet id and can reload its page.
 * ListAsyncValueLoader fetches every stylesheet in one request. CssEventHandler then edits that
 * cached list in place as stylesheets are added or removed, and resets the loader after a frame
 * navigates or detaches. The loader for a VM is found in the inspector's vmToStylesheetsCache
 * under that map's lock.
 */
package com.jetbrains.liveEdit.update

import com.intellij.openapi.project.Project
import com.intellij.util.Url
import com.jetbrains.liveEdit.ApplicationInspectorImpl
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.css.CSSStyleSheetHeader
import org.jetbrains.wip.protocol.css.GetAllStyleSheets
import org.jetbrains.wip.protocol.css.GetStyleSheetText
import org.jetbrains.wip.protocol.css.SetStyleSheetText
import org.jetbrains.wip.protocol.css.StyleSheetAddedEventData
import org.jetbrains.wip.protocol.css.StyleSheetRemovedEventData
import org.jetbrains.wip.protocol.page.FrameDetachedEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData
import org.jetbrains.wip.protocol.page.Reload
import java.util.concurrent.CopyOnWriteArrayList

/** A stylesheet of a page. */
class RemoteCssStyleSheet(header: CSSStyleSheetHeader, private val commandProcessor: WipCommandProcessor) {
  val styleSheetId = header.styleSheetId
  /**
   * The finder maps this source URL to a project file, which is how edits to a file reach the
   * stylesheets loaded from it.
   */
  val url = Url(header.sourceURL)

  /**
   * Each call sends a new request. The text is not cached.
   */
  fun getText(): Promise<String> = commandProcessor.send(GetStyleSheetText(styleSheetId))

  fun setText(text: CharSequence): Promise<*> = commandProcessor.send(SetStyleSheetText(styleSheetId, text.toString()))

  fun reloadPage() {
    commandProcessor.send(Reload())
  }
}

/** The stylesheets of a page, read once; CssEventHandler keeps the list current. */
class ListAsyncValueLoader(private val commandProcessor: WipCommandProcessor) : AsyncValueLoader<List<RemoteCssStyleSheet>>() {
  override fun load(promise: AsyncPromise<List<RemoteCssStyleSheet>>) {
    // A failed request fails the loader's promise with the same error. The copy-on-write list lets
    // events add or remove entries while other code iterates.
    commandProcessor.send(GetAllStyleSheets())
      .onSuccess { headers -> promise.setResult(headers.mapTo(CopyOnWriteArrayList()) { RemoteCssStyleSheet(it, commandProcessor) }) }
      .onError { promise.setError(it) }
  }
}

/** Keeps the cached stylesheet list of a VM current: stylesheets added and removed, and read anew after navigation. */
class CssEventHandler(private val inspector: ApplicationInspectorImpl, private val project: Project) {
  fun handle(data: Any, vm: WipVm) {
    if (project.isDisposed) return
    // Events for a VM that has no cached loader are dropped.
    val loader = synchronized(inspector.vmToStylesheetsCache) { inspector.vmToStylesheetsCache[vm] } ?: return
    // Added and removed events wait for the loaded list and change it by stylesheet id, skipping
    // an id that is already present. Navigation or detach resets the loader, so the next get
    // fetches the page's stylesheets anew.
    when (data) {
      is StyleSheetAddedEventData -> loader.get().onSuccess { list ->
        if (list.none { it.styleSheetId == data.header.styleSheetId }) (list as MutableList).add(RemoteCssStyleSheet(data.header, vm.commandProcessor))
      }
      is StyleSheetRemovedEventData -> loader.get().onSuccess { list -> (list as MutableList).removeIf { it.styleSheetId == data.styleSheetId } }
      is FrameNavigatedEventData, is FrameDetachedEventData -> loader.reset()
    }
  }
}
