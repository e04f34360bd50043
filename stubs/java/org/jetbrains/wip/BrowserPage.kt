// Stand-in for the browser that the debugger talks to: one page loaded from an HTML file, its DOM (jsoup) with node
// ids, its stylesheets and scripts. It carries out the DOM, CSS, page and script-source requests and sends the
// events that follow from them.
package org.jetbrains.wip

import com.intellij.util.Url
import org.jetbrains.debugger.Script
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.liveEdit.ScriptLiveChangeResult
import org.jetbrains.wip.liveEdit.ScriptLiveChangeResult.ChangeStatus
import org.jetbrains.wip.protocol.WipEventType
import org.jetbrains.wip.protocol.css.*
import org.jetbrains.wip.protocol.debugger.SetScriptSource
import org.jetbrains.wip.protocol.dom.*
import org.jetbrains.wip.protocol.overlay.HighlightNode
import org.jetbrains.wip.protocol.page.DomContentEventFiredEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData
import org.jetbrains.wip.protocol.page.Reload
import org.jsoup.Jsoup
import org.jsoup.nodes.Comment
import org.jsoup.nodes.DataNode
import org.jsoup.nodes.Document
import org.jsoup.nodes.DocumentType
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.Executors

/**
 * Stubs: node ids come from an identity map, so a node keeps its id until Reload clears both maps,
 * while lastId keeps counting and ids are never reused.
 */
class BrowserPage(val file: File) {
  class StyleSheet(val id: String, val url: String, @Volatile var text: String)

  val url: String = file.toURI().toString()
  @Volatile lateinit var document: Document
    private set
  val styleSheets: MutableList<StyleSheet> = java.util.concurrent.CopyOnWriteArrayList()
  val scripts: MutableList<Script> = java.util.concurrent.CopyOnWriteArrayList()
  @Volatile var reloadCount = 0
    private set
  @Volatile var highlighted: Element? = null
    private set
  private val ids = IdentityHashMap<Node, Int>()
  private val nodes = HashMap<Int, Node>()
  private var lastId = 0
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "Browser").apply { isDaemon = true } }

  init {
    load()
  }

  fun execute(task: Runnable) = executor.execute(task)

  /** Waits until the page has carried out every request sent so far. */
  fun await() = executor.submit {}.get()

  private fun load() {
    document = Jsoup.parse(file, "UTF-8", url)
    styleSheets.clear()
    scripts.clear()
    for (link in document.select("link[rel=stylesheet][href]")) addStyleSheet(link.absUrl("href"))
    for (script in document.select("script[src]")) {
      val scriptUrl = script.absUrl("src")
      val source = read(scriptUrl) ?: continue
      val map = Regex("//# sourceMappingURL=(\\S+)").find(source)?.groupValues?.get(1)?.let { resolve(scriptUrl, it) }
      val sources = map?.let { read(it) }?.let { json -> Regex("\"sources\"\\s*:\\s*\\[([^]]*)]").find(json)?.groupValues?.get(1) }
        ?.split(',')?.map { Url(resolve(map, it.trim().trim('"'))) }.orEmpty()
      scripts.add(Script("script${scripts.size + 1}", Url(scriptUrl), source, sources))
    }
  }

  private fun resolve(base: String, relative: String) = java.net.URI(base).resolve(relative).toString()

  private fun read(fileUrl: String) = File(java.net.URI(fileUrl)).takeIf { it.isFile }?.readText()

  private fun addStyleSheet(sheetUrl: String): StyleSheet? =
    read(sheetUrl)?.let { StyleSheet("style-sheet-${++lastId}", sheetUrl, it) }?.also { styleSheets.add(it) }

  private fun id(node: Node): Int = ids.getOrPut(node) { (++lastId).also { nodes[it] = node } }

  private fun value(node: Node): NodeValue {
    val children = node.childNodes().map { value(it) }
    // The whole subtree is always sent, children of every depth, whereas DOM.getDocument in the
    // protocol returns only the top level unless a depth is given.
    return when (node) {
      is Document -> NodeValue(id(node), 9, "#document", null, null, children, url)
      is DocumentType -> NodeValue(id(node), 10, node.name(), null, null, null, null, node.publicId(), node.systemId())
      is Element -> NodeValue(id(node), 1, node.tagName().uppercase(), null, node.attributes().flatMap { listOf(it.key, it.value) }, children)
      is TextNode -> NodeValue(id(node), 3, "#text", node.wholeText, null, null)
      is DataNode -> NodeValue(id(node), 3, "#text", node.wholeData, null, null)
      is Comment -> NodeValue(id(node), 8, "#comment", node.data, null, null)
      else -> NodeValue(id(node), 0, node.nodeName(), null, null, null)
    }
  }

  private fun element(nodeId: Int) = nodes[nodeId] as? Element ?: throw IllegalArgumentException("No node with given id found")

  /** Carries out one request; `emit` sends an event. Returns the reply. */
  fun handle(request: Request<*>, emit: (WipEventType<*>, Any) -> Unit): Any? = when (request) {
    is GetDocument -> GetDocumentResult(value(document))
    is RequestChildNodes -> emit(SetChildNodesEventData.TYPE, SetChildNodesEventData(request.nodeId, nodes[request.nodeId]!!.childNodes().map { value(it) }))
    is GetAttributes -> element(request.nodeId).attributes().flatMap { listOf(it.key, it.value) }
    is QuerySelector -> (nodes[request.nodeId] as? Element)?.let {
      // An invalid selector gives 0 here, the same reply as no match, whereas the browser answers
      // DOM.querySelector with an error.
      try { it.selectFirst(request.selector.toString()) } catch (e: Exception) { null }
    }?.let { id(it) } ?: 0
    is SetOuterHTML -> {
      val old = element(request.nodeId)
      val parent = old.parent()!!
      var previous = old.previousSibling()
      for (node in Parser.parseFragment(request.outerHTML.toString(), parent, url)) {
        old.before(node)
        emit(ChildNodeInsertedEventData.TYPE, ChildNodeInsertedEventData(id(parent), previous?.let { id(it) } ?: 0, value(node)))
        previous = node
      }
      old.remove()
      emit(ChildNodeRemovedEventData.TYPE, ChildNodeRemovedEventData(id(parent), request.nodeId))
    }
    is SetAttributeValue -> {
      element(request.nodeId).attr(request.name.toString(), request.value.toString())
      emit(AttributeModifiedEventData.TYPE, AttributeModifiedEventData(request.nodeId, request.name.toString(), request.value.toString()))
    }
    is RemoveAttribute -> {
      element(request.nodeId).removeAttr(request.name.toString())
      emit(AttributeRemovedEventData.TYPE, AttributeRemovedEventData(request.nodeId, request.name.toString()))
    }
    is HighlightNode -> { highlighted = element(request.nodeId) }
    is HideHighlight -> { highlighted = null }
    is Reload -> {
      highlighted = null
      ids.clear()
      nodes.clear()
      load()
      reloadCount++
      emit(FrameNavigatedEventData.TYPE, FrameNavigatedEventData())
      emit(DocumentUpdatedEventData.TYPE, DocumentUpdatedEventData())
      emit(DomContentEventFiredEventData.TYPE, DomContentEventFiredEventData())
    }
    is GetAllStyleSheets -> styleSheets.map { CSSStyleSheetHeader(it.id, it.url) }
    is GetStyleSheetText -> styleSheets.first { it.id == request.styleSheetId }.text
    is SetStyleSheetText -> {
      styleSheets.first { it.id == request.styleSheetId }.text = request.text
      emit(StyleSheetChangedEventData.TYPE, StyleSheetChangedEventData())
    }
    is SetScriptSource -> {
      val script = scripts.firstOrNull { it.id == request.scriptId } ?: throw IllegalArgumentException("Script not found")
      hotSwap(script, request.scriptSource)
    }
    else -> throw UnsupportedOperationException("'$request' wasn't found")
  }

  /** The page's own script adds a stylesheet link: the stylesheet arrives with its event. */
  fun linkStyleSheet(href: String, emit: (WipEventType<*>, Any) -> Unit) {
    val link = document.head().appendElement("link").attr("rel", "stylesheet").attr("href", href)
    val sheet = addStyleSheet(link.absUrl("href")) ?: return
    emit(StyleSheetAddedEventData.TYPE, StyleSheetAddedEventData(CSSStyleSheetHeader(sheet.id, sheet.url)))
  }

  /**
   * Unlike V8, which compiles the new source and patches the running script, this only compares
   * text. Example: changing "function f() { return 1; }" to "function f() { return 2; }" leaves
   * both skeletons as "function f() {}", so the source is stored and NESTED_CHANGED is returned.
   * Any change outside a body gives CHANGED, and script.source is then left as it was.
   */
  private fun hotSwap(script: Script, source: String): ScriptLiveChangeResult = when {
    source == script.source -> ScriptLiveChangeResult(ChangeStatus.UNCHANGED, null)
    withoutFunctionBodies(source) == withoutFunctionBodies(script.source) -> {
      script.source = source
      ScriptLiveChangeResult(ChangeStatus.NESTED_CHANGED, "function bodies patched")
    }
    else -> ScriptLiveChangeResult(ChangeStatus.CHANGED, "top-level code of ${script.url} changed")
  }

  /** The text with the inside of each function body left out. */
  private fun withoutFunctionBodies(source: String): String {
    val result = StringBuilder()
    var i = 0
    while (i < source.length) {
      val c = source[i]
      result.append(c)
      if (c == '{') {
        val prelude = source.substring(0, i).takeLastWhile { it != ';' && it != '{' && it != '}' }
        if (prelude.contains("function") || prelude.contains("=>")) {
          var depth = 1
          while (depth > 0 && ++i < source.length) if (source[i] == '{') depth++ else if (source[i] == '}') depth--
          result.append('}')
        }
      }
      i++
    }
    return result.toString()
  }

  /** The page as the example shows it. */
  fun describe(): String = buildString {
    append(document.outerHtml()).append('\n')
    styleSheets.forEach { append("stylesheet ").append(it.url.substringAfterLast('/')).append(":\n").append(it.text.trimEnd()).append('\n') }
    scripts.forEach { append("script ").append(it.url.toExternalForm().substringAfterLast('/')).append(":\n").append(it.source.trimEnd()).append('\n') }
    append("reloads: ").append(reloadCount).append('\n')
    append("highlighted: ").append(highlighted?.outerHtml()?.lineSequence()?.first() ?: "none")
  }
}
