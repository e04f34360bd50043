// Stand-in for the IDE's WIP DOM domain: nodes, DOM requests and DOM events.
package org.jetbrains.wip.protocol.dom

import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.NodeIdentifiable
import org.jetbrains.wip.protocol.WipEventType

class NodeValue(val nodeId: Int, private val type: Int, private val name: String, private val value: String?,
                private val attributes: List<String>?, private val children: List<NodeValue>?,
                private val documentURL: String? = null, private val publicId: String? = null, private val systemId: String? = null) {
  fun nodeId() = nodeId
  fun nodeType() = type
  fun nodeName() = name
  fun nodeValue() = value ?: ""
  fun name() = name
  fun value() = value
  fun publicId() = publicId
  fun systemId() = systemId
  /**
   * Always null in this stub, whereas a protocol DocumentType node can carry its internal subset.
   */
  fun internalSubset(): String? = null
  fun attributes() = attributes
  fun children() = children
  fun documentURL() = documentURL
}

class GetDocumentResult(private val root: NodeValue) {
  fun root() = root
}

class GetDocument : Request<GetDocumentResult>("DOM.getDocument")

object Requests {
  @JvmStatic fun getDocument(): Request<GetDocumentResult> = GetDocument()
}

class RequestChildNodes(val nodeId: Int) : Request<Any?>("DOM.requestChildNodes") {
  /** The stand-in page sends the children of every depth. */
  fun depth(value: Int) = this
}

class GetAttributes(val nodeId: Int) : Request<List<String>>("DOM.getAttributes")
class SetOuterHTML(val nodeId: Int, val outerHTML: CharSequence) : Request<Any?>("DOM.setOuterHTML")
class SetAttributeValue(val nodeId: Int, val name: CharSequence, val value: CharSequence) : Request<Any?>("DOM.setAttributeValue")
class RemoveAttribute(val nodeId: Int, val name: CharSequence) : Request<Any?>("DOM.removeAttribute")
class QuerySelector(val nodeId: Int, val selector: CharSequence) : Request<Int>("DOM.querySelector")
class HideHighlight : Request<Any?>("DOM.hideHighlight")

class AttributeModifiedEventData(private val nodeId: Int, private val name: String, private val value: String) : NodeIdentifiable {
  override fun nodeId() = nodeId
  fun name() = name
  fun value() = value
  companion object { @JvmField val TYPE = WipEventType<AttributeModifiedEventData>("DOM.attributeModified") }
}

class AttributeRemovedEventData(private val nodeId: Int, private val name: String) : NodeIdentifiable {
  override fun nodeId() = nodeId
  fun name() = name
  companion object { @JvmField val TYPE = WipEventType<AttributeRemovedEventData>("DOM.attributeRemoved") }
}

class CharacterDataModifiedEventData(private val nodeId: Int, private val characterData: String) : NodeIdentifiable {
  override fun nodeId() = nodeId
  fun characterData() = characterData
  companion object { @JvmField val TYPE = WipEventType<CharacterDataModifiedEventData>("DOM.characterDataModified") }
}

class ChildNodeCountUpdatedEventData(private val nodeId: Int) : NodeIdentifiable {
  override fun nodeId() = nodeId
  companion object { @JvmField val TYPE = WipEventType<ChildNodeCountUpdatedEventData>("DOM.childNodeCountUpdated") }
}

class ChildNodeInsertedEventData(val parentNodeId: Int, val previousNodeId: Int, private val node: NodeValue) {
  fun node() = node
  companion object { @JvmField val TYPE = WipEventType<ChildNodeInsertedEventData>("DOM.childNodeInserted") }
}

class ChildNodeRemovedEventData(val parentNodeId: Int, private val nodeId: Int) : NodeIdentifiable {
  override fun nodeId() = nodeId
  companion object { @JvmField val TYPE = WipEventType<ChildNodeRemovedEventData>("DOM.childNodeRemoved") }
}

class SetChildNodesEventData(val parentId: Int, private val nodes: List<NodeValue>) {
  fun nodes() = nodes
  companion object { @JvmField val TYPE = WipEventType<SetChildNodesEventData>("DOM.setChildNodes") }
}

class InlineStyleInvalidatedEventData(private val nodeIds: IntArray) {
  fun nodeIds() = nodeIds
  companion object { @JvmField val TYPE = WipEventType<InlineStyleInvalidatedEventData>("DOM.inlineStyleInvalidated") }
}

class DocumentUpdatedEventData {
  companion object { @JvmField val TYPE = WipEventType<DocumentUpdatedEventData>("DOM.documentUpdated") }
}
