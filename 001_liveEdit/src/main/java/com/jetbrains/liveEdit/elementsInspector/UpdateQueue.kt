/*
 * Buffers DOM change notifications from the debugger protocol and replays them as edits to the
 * inspector's markup document and its PSI. Producers on any thread record events under a lock on
 * the events set and ask the SingleAlarm to call run, which drains the queue and applies the batch
 * in an undo-transparent write action, or asks the view to reload the whole document when the
 * batch is large. Edits find their targets through the view's node-id-to-RangeMarker map, and
 * every inserted or touched range is reformatted at the end of the batch.
 */
package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTagChild
import com.intellij.psi.xml.XmlText
import com.intellij.util.SingleAlarm
import com.intellij.util.SmartList
import com.jetbrains.liveEdit.LOG
import gnu.trove.THashSet
import gnu.trove.TIntHashSet
import gnu.trove.TIntObjectHashMap
import gnu.trove.TObjectHashingStrategy
import org.jetbrains.wip.protocol.NodeIdentifiable
import org.jetbrains.wip.protocol.dom.AttributeModifiedEventData
import org.jetbrains.wip.protocol.dom.AttributeRemovedEventData
import org.jetbrains.wip.protocol.dom.CharacterDataModifiedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeCountUpdatedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeInsertedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeRemovedEventData
import org.jetbrains.wip.protocol.dom.GetAttributes
import org.jetbrains.wip.protocol.dom.NodeValue
import org.jetbrains.wip.protocol.dom.SetChildNodesEventData

/**
 * Max task in a queue without reload, read from the "idea.live.edit.max.tasks" system property.
 */
val MAX_TASKS_WITHOUT_RELOAD = Integer.valueOf(System.getProperty("idea.live.edit.max.tasks", "100"))

private val NULL_NODE_ID = 0

/**
 * Decides when two queued events count as the same change, so the newer replaces the older: same
 * class and node id, plus the same attribute name for attribute events or the same parent for
 * removals; UpdateTagTask instances defer to their own equals.
 */
internal val HASHING_STRATEGY = object : TObjectHashingStrategy<NodeIdentifiable> {
  override fun computeHashCode(`object`: NodeIdentifiable): Int {
    return if (`object` is AttributeModifiedEventData) {
      `object`.nodeId() * 31 + `object`.name().hashCode()
    }
    else if (`object` is AttributeRemovedEventData) {
      `object`.nodeId() * 23 + `object`.name().hashCode()
    }
    else if (`object` is ChildNodeRemovedEventData) {
      `object`.nodeId() + `object`.parentNodeId * 23
    }
    else if (`object` is ChildNodeCountUpdatedEventData) {
      `object`.nodeId() * 17
    }
    else if (`object` is UpdateTagTask) {
      `object`.hashCode()
    }
    else {
      (`object` as CharacterDataModifiedEventData).nodeId()
    }
  }

  override fun equals(o1: NodeIdentifiable, o2: NodeIdentifiable): Boolean {
    if (o1 === o2) {
      return true
    }

    if (o1.nodeId() != o2.nodeId() || o1.javaClass != o2.javaClass) {
      return false
    }

    if (o1 is AttributeModifiedEventData) {
      return o1.name() == (o2 as AttributeModifiedEventData).name()
    }

    if (o1 is AttributeRemovedEventData) {
      return o1.name() == (o2 as AttributeRemovedEventData).name()
    }

    if (o1 is ChildNodeRemovedEventData) {
      return o1.parentNodeId == (o2 as ChildNodeRemovedEventData).parentNodeId
    }

    // Character data and child-count events need no further key, so for one node only the latest
    // of each survives; e.g. two text changes for node 7 collapse into the second.
    return if (o1 is UpdateTagTask) {
      o1 == o2
    }
    else true
  }
}

/**
 * Accumulates DOM update events and applies them to the document later or right away.
 */
internal class UpdateQueue(private val elementsInspector: ElementsView, project: Project) : Runnable {
  private val alarm = SingleAlarm(this, 500)

  /**
   * Node ids whose inline style changed; the int set drops duplicates, and each style is fetched
   * again at run time.
   */
  private val nodeIdsInlineStyleInvalid = TIntHashSet()

  private val psiDocumentManager: PsiDocumentManager = PsiDocumentManager.getInstance(project)
  /**
   * True after a raw document insert until the next commit, so PSI lookups commit only when
   * needed.
   */
  private var documentUncommitted: Boolean = false
  /**
   * Non-null only while a batch or a style update is being applied; the helpers below dereference
   * it with !! and must run inside that window.
   */
  internal var document: DocumentEx? = null

  /**
   * Reused for every generated text; newStringBuilder clears it, so its contents stay valid only
   * until the next call.
   */
  private val sharedStringBuilder = StringBuilder()

  /**
   * The set finds an earlier equal event quickly, while the list keeps arrival order; a null slot
   * marks an event superseded by a later equal one. Both are guarded by synchronized(events).
   */
  private val events = THashSet<NodeIdentifiable>(HASHING_STRATEGY)
  private val orderedEvents = ArrayList<NodeIdentifiable?>()

  fun childNodeInserted(event: ChildNodeInsertedEventData) {
    doAdd(ChildNodeInsertedUpdateTask(event), false)
  }

  fun add(event: NodeIdentifiable) {
    doAdd(event, false)
  }

  private fun doAdd(event: NodeIdentifiable, forceRun: Boolean) {
    synchronized(events) {
      val list = orderedEvents
      // An equal older event leaves the set and its last occurrence in the list is nulled, so the
      // new event is applied once, at its later position. Insertions are never deduplicated.
      if (event !is ChildNodeInsertedUpdateTask && events.remove(event)) {
        for (i in list.indices.reversed()) {
          val o = list[i]
          if (o != null && HASHING_STRATEGY.equals(event, o)) {
            list[i] = null
            break
          }
        }
      }
      events.add(event)
      list.add(event)
    }

    // forceRun is true only for childNodesSet, so a child-node listing is applied right away
    // rather than after the alarm delay.
    alarm.request(forceRun)
  }

  fun childNodesSet(event: SetChildNodesEventData) {
    if (event.nodes().isEmpty()) {
      return
    }

    doAdd(SetChildNodesUpdateTask(event), true)
  }

  fun inlineStyleInvalidated(nodeIds: IntArray) {
    synchronized(events) {
      nodeIdsInlineStyleInvalid.addAll(nodeIds)
    }
    alarm.request()
  }

  /**
   * Snapshots and clears both queues under the lock, then works on the copies outside it so
   * producers are not blocked by document edits.
   */
  override fun run() {
    var list = arrayOfNulls<NodeIdentifiable>(0)
    var invalidInlineStyle: IntArray? = null

    synchronized(events) {
      if (orderedEvents.isNotEmpty()) {
        list = orderedEvents.toTypedArray()
        orderedEvents.clear()
        events.clear()
      }

      if (nodeIdsInlineStyleInvalid.isEmpty()) {
        invalidInlineStyle = null
      }
      else {
        invalidInlineStyle = nodeIdsInlineStyleInvalid.toArray()
        nodeIdsInlineStyleInvalid.clear()
      }
    }

    // The count includes nulled slots; with the default limit of 100, a batch of 100 or more
    // entries triggers a full reload instead of incremental edits.
    if (list.size < MAX_TASKS_WITHOUT_RELOAD) {
      doUpdate(list, invalidInlineStyle)
    }
    else {
      elementsInspector.reloadDocument()
    }
  }

  private fun doUpdate(tasks: Array<NodeIdentifiable?>, invalidInlineStyle: IntArray?) {
    val nodeIdToPointer = elementsInspector.nodeIdToRangeMarker
    if (tasks.isNotEmpty()) {
      CommandProcessor.getInstance().runUndoTransparentAction { doUpdateRegularTasks(tasks, nodeIdToPointer) }
    }

    if (invalidInlineStyle != null) {
      for (nodeId in invalidInlineStyle) {
        if (nodeIdToPointer.contains(nodeId)) {
          updateStyleAttribute(nodeId)
        }
      }
    }
  }

  /**
   * Binds the view's document for the batch, applies the tasks in a write action, and always
   * clears the binding afterwards.
   */
  private fun doUpdateRegularTasks(tasks: Array<NodeIdentifiable?>, nodeIdToRangeMarker: TIntObjectHashMap<RangeMarker>) {
    val unformatted = SmartList<RangeMarker>()
    var rangeMarkersDisposed = false

    try {
      document = elementsInspector.document
      // Records whether the PSI is stale before any edit, so the first PSI lookup commits pending
      // changes.
      documentUncommitted = !psiDocumentManager.isCommitted(document!!)
      var needToValidateRangeMarkers = false

      try {
        (document as? DocumentImpl)?.setAcceptSlashR(true)
        // The document accepts '\r' only for this batch; the flag is reset in the finally block
        // even if an update throws.
        needToValidateRangeMarkers = updateInWriteAction(nodeIdToRangeMarker, tasks, unformatted)
        // Reached only if updateInWriteAction returned normally, in which case formatChanged has
        // already disposed the collected markers.
        rangeMarkersDisposed = true
      }
      finally {
        (document as? DocumentImpl)?.setAcceptSlashR(false)

        // Removing a child leaves the markers of its descendants invalid; they are dropped from
        // the map here, only when a removal happened.
        if (needToValidateRangeMarkers) {
          validateRangeMarkers(nodeIdToRangeMarker)
        }

        document = null
      }
    }
    finally {
      // On failure the markers collected for formatting never reached formatChanged, so they are
      // disposed here.
      if (!rangeMarkersDisposed && unformatted.isNotEmpty()) {
        unformatted.forEach { it.dispose() }
      }
    }
  }

  private fun updateInWriteAction(nodeIdToRangeMarker: TIntObjectHashMap<RangeMarker>,
                                  tasks: Array<NodeIdentifiable?>,
                                  unformatted: SmartList<RangeMarker>): Boolean {
    var needToValidateRangeMarkers = false
    ApplicationManager.getApplication().runWriteAction(Computable {
      var i = 0
      val n = tasks.size
      val maxI = n - 1
      while (i < n) {
        val task = tasks[i]
        if (task == null) {
          i++
          continue
        }

        val rangeMarker = if (task is ChildNodeRemovedEventData) {
          nodeIdToRangeMarker.remove(task.nodeId())
        }
        else {
          nodeIdToRangeMarker.get(task.nodeId())
        }
        // Skips tasks whose node is unknown, except the document node, which has no marker and
        // reaches the handlers with a null marker, and tasks whose marker was invalidated by an
        // earlier removal in this batch.
        if (if (rangeMarker == null) task.nodeId() != elementsInspector.documentId else !rangeMarker.isValid) {
          i++
          continue
        }

        when (task) {
          is CharacterDataModifiedEventData -> {
            val xmlText = getText(rangeMarker)
            val value = task.characterData()
            // No XmlText exists when the node's text was empty and its marker has zero length; the
            // text is inserted raw and the marker is replaced by one spanning the new value, e.g.
            // an empty marker at 40 and value "abc" give 40..43.
            if (xmlText == null) {
              val builder = newStringBuilder()
              convertLineSeparators(value, builder)
              insertText(rangeMarker, builder, unformatted)

              nodeIdToRangeMarker.put(task.nodeId(), document!!.createRangeMarker(rangeMarker.startOffset, rangeMarker.startOffset + value.length))
              rangeMarker.dispose()
            }
            else {
              xmlText.value = value
            }
          }

          is AttributeModifiedEventData -> updateAttributeValue(task, rangeMarker, unformatted)
          is AttributeRemovedEventData -> removeAttribute(task, rangeMarker, unformatted)
          is ChildNodeCountUpdatedEventData -> elementsInspector.requestChildNodes(task.nodeId())
          is ChildNodeRemovedEventData -> {
            removeChild(rangeMarker, unformatted)
            needToValidateRangeMarkers = true
          }
          else -> {
            // notification about removing will come after insertion, so, if we have such sequence, just skip it
            if (task is ChildNodeInsertedUpdateTask && i < maxI) {
              val nextTask = tasks[i + 1]
              if (nextTask is ChildNodeRemovedEventData) {
                val inserted = task.data
                // Both must name the same node and parent; e.g. inserting node 12 under 5 then
                // removing 12 from 5 skips two entries, while a removal from another parent is
                // still applied.
                if (inserted.node().nodeId == nextTask.nodeId() && inserted.parentNodeId == nextTask.parentNodeId) {
                  i += 2
                  continue
                }
              }
            }
            (task as UpdateTagTask).update(rangeMarker, unformatted)
          }
        }
        i++
      }
      formatChanged(unformatted)
    })
    return needToValidateRangeMarkers
  }

  private fun validateRangeMarkers(nodeIdToRangeMarker: TIntObjectHashMap<RangeMarker>) {
    nodeIdToRangeMarker.retainEntries { _, rangeMarker -> rangeMarker.isValid }
  }

  private fun formatChanged(unformatted: List<RangeMarker>) {
    if (unformatted.isEmpty()) {
      return
    }

    // Commits first so formatting sees the PSI for every raw insert of the batch.
    commitDocument()
    val ranges = ArrayList<TextRange>()
    // range markers are disposed right before formatting
    for (rangeMarker in unformatted) {
      if (rangeMarker.isValid) {
        ranges.add(TextRange(rangeMarker.startOffset, rangeMarker.endOffset))
        rangeMarker.dispose()
      }
    }
    elementsInspector.reformatQuickly(document!!, ranges)
  }

  private fun removeChild(rangeMarker: RangeMarker, unformatted: MutableList<RangeMarker>) {
    // The marker is disposed whether or not an element is found; the caller has already removed it
    // from the map.
    val element = getXmlTagOrText(rangeMarker)
    rangeMarker.dispose()
    if (element == null) {
      return
    }

    val startOffsetToFormat = element.node.startOffset
    element.delete()

    // Marks one character at the old start, clamped to the document length, so the join left by
    // the deletion is reformatted; e.g. deleting the last element at offset 120 of a now 120-long
    // document yields 120..120.
    val marker = document!!.createRangeMarker(startOffsetToFormat, Math.min(document!!.textLength, startOffsetToFormat + 1))
    unformatted.add(marker)
  }

  private fun updateStyleAttribute(nodeId: Int) {
    // Asks the browser for the node's current attributes, then applies the style on the UI thread
    // in its own write action, since this runs outside any batch.
    elementsInspector.commandProcessor!!.send(GetAttributes(nodeId)).onSuccess { attributes ->
      // attributes come as a flat list of names, each followed by its value
      val styleIndex = (0 until attributes.size - 1 step 2).firstOrNull { attributes[it] == "style" }
      val style = if (styleIndex == null) null else attributes[styleIndex + 1]

      ApplicationManager.getApplication().invokeLater {
        val rangeMarker = elementsInspector.nodeIdToRangeMarker.get(nodeId)
        // The node may have been removed while the request was in flight, so its marker is looked
        // up and checked again.
        if (rangeMarker != null && rangeMarker.isValid) {
          document = elementsInspector.document
          documentUncommitted = !psiDocumentManager.isCommitted(document!!)
          try {
            CommandProcessor.getInstance().runUndoTransparentAction {
              ApplicationManager.getApplication().runWriteAction(Computable {
                val unformatted = SmartList<RangeMarker>()
                val attribute = getTag(rangeMarker).getAttribute("style")
                // No style in the browser removes the attribute; otherwise it is either inserted
                // as ' style="..."' at the marker start or its value replaced.
                if (style == null) {
                  doRemoveAttribute(attribute, unformatted)
                }
                else if (attribute == null) {
                  val builder = newStringBuilder()
                  builder.append(" style")
                  appendAttributeValue(style, builder)
                  insertText(rangeMarker, builder, unformatted)
                }
                else {
                  attribute.value = style
                }
                formatChanged(unformatted)
              })
            }
          }
          finally {
            document = null
          }
        }
      }
    }
  }

  private fun removeAttribute(data: AttributeRemovedEventData, rangeMarker: RangeMarker, unformatted: MutableList<RangeMarker>) {
    doRemoveAttribute(getTag(rangeMarker).getAttribute(data.name()), unformatted)
  }

  fun doRemoveAttribute(attribute: XmlAttribute?, unformatted: MutableList<RangeMarker>) {
    if (attribute == null) {
      return
    }

    val startOffset = attribute.node.startOffset
    attribute.delete()
    val marker = document!!.createRangeMarker(startOffset, startOffset)
    unformatted.add(marker)
  }

  /**
   * Requires the marker to lie inside an XmlTag; a missing tag fails with a NullPointerException.
   */
  protected fun getTag(rangeMarker: RangeMarker): XmlTag {
    return getElement(rangeMarker, XmlTag::class.java)!!
  }

  /**
   * A null result is expected only for an empty marker, which the assertion checks.
   */
  protected fun getText(rangeMarker: RangeMarker): XmlText? {
    val xmlText = getElement(rangeMarker, XmlText::class.java)
    if (xmlText == null) {
      LOG.assertTrue((rangeMarker.startOffset == rangeMarker.endOffset), "empty text, doesn't relates to any XmlText element")
    }
    return xmlText
  }

  protected fun getXmlTagOrText(rangeMarker: RangeMarker): XmlTagChild? {
    if (rangeMarker.startOffset == rangeMarker.endOffset) {
      // empty text
      return getText(rangeMarker)
    }

    commitDocument()

    // Returns the innermost tag or text element containing the marker's start.
    val element = PsiTreeUtil.getNonStrictParentOfType(elementsInspector.psiFile!!.findElementAt(rangeMarker.startOffset),
                                                       XmlTag::class.java, XmlText::class.java)
    LOG.assertTrue(element != null)
    return element as XmlTagChild?
  }

  private fun <T : XmlTagChild> getElement(rangeMarker: RangeMarker, aClass: Class<T>): T? {
    commitDocument()

    // Not strict, so an element starting at the offset can itself be the result.
    return PsiTreeUtil.getParentOfType(elementsInspector.psiFile!!.findElementAt(rangeMarker.startOffset), aClass, false)
  }

  private fun commitDocument() {
    if (documentUncommitted) {
      psiDocumentManager.commitDocument(document!!)
      documentUncommitted = false
    }
  }

  private fun insertString(offset: Int, text: CharSequence) {
    document!!.insertString(offset, text)
    documentUncommitted = true
  }

  private fun updateAttributeValue(data: AttributeModifiedEventData, rangeMarker: RangeMarker, unformatted: MutableList<RangeMarker>) {
    val tag = getTag(rangeMarker)
    val name = data.name()
    val attribute = tag.getAttribute(name)
    // A missing attribute is added as ' name="value"' at the marker start; an existing one has its
    // value set through the PSI.
    if (attribute == null) {
      sharedStringBuilder.setLength(0)
      sharedStringBuilder.append(' ').append(name)
      appendAttributeValue(data.value(), sharedStringBuilder)
      insertText(rangeMarker, sharedStringBuilder, unformatted)
    }
    else {
      attribute.value = data.value()
    }
  }

  fun clear() {
    synchronized(events) {
      alarm.cancelAllRequests()
      events.clear()
      orderedEvents.clear()
      nodeIdsInlineStyleInvalid.clear()
    }
  }

  /**
   * Inserts at the marker's start and records a new marker over the inserted text for
   * reformatting.
   */
  fun insertText(rangeMarker: RangeMarker, text: CharSequence, unformatted: MutableList<RangeMarker>) {
    val elementAttributesOffset = rangeMarker.startOffset
    insertString(elementAttributesOffset, text)
    val marker = document!!.createRangeMarker(elementAttributesOffset, elementAttributesOffset + text.length)
    unformatted.add(marker)
  }

  private fun addChildNodes(nodes: List<NodeValue>, rangeMarker: RangeMarker?, previousNodeId: Int, unformatted: MutableList<RangeMarker>) {
    val insertionOffset: Int
    val builder = newStringBuilder()
    // NULL_NODE_ID as previousNodeId means no previous sibling: the text goes at the end of the
    // document when there is no parent marker, else one character past the parent's start, e.g.
    // parent at 10 gives 11. Otherwise it goes right after the previous sibling, and nothing is
    // inserted if that sibling has no marker.
    if (previousNodeId == NULL_NODE_ID) {
      if (rangeMarker == null) {
        insertionOffset = document!!.textLength
      }
      else {
        insertionOffset = rangeMarker.startOffset + 1
      }
    }
    else {
      val prevElementRangeMarker = elementsInspector.nodeIdToRangeMarker.get(previousNodeId) ?: return

      insertionOffset = prevElementRangeMarker.endOffset
    }

    val nodeIdToOffset = TIntObjectHashMap<Segment>()
    elementsInspector.buildStringRepresentation(nodes, builder, nodeIdToOffset, true)
    insertString(insertionOffset, builder)
    // Offsets recorded while building the text are relative to the builder, so the insertion
    // offset is passed along to createPointers.
    elementsInspector.createPointers(nodeIdToOffset, insertionOffset)

    // format not only the inserted text, but the adjacent text too
    val marker = document!!.createRangeMarker(insertionOffset,
                                              Math.min(document!!.textLength, insertionOffset + builder.length + 3))
    // The range runs three characters past the insert, clamped; e.g. 20 characters inserted at 50
    // in a document now 72 long give 50..72.
    unformatted.add(marker)
  }

  private fun newStringBuilder(): StringBuilder {
    sharedStringBuilder.setLength(0)
    return sharedStringBuilder
  }

  /**
   * Its node id is the parent's, so the parent's marker is passed to update.
   */
  private inner class ChildNodeInsertedUpdateTask(val data: ChildNodeInsertedEventData) : UpdateTagTask(data.parentNodeId) {
    public override fun update(rangeMarker: RangeMarker?, unformatted: MutableList<RangeMarker>) {
      addChildNodes(listOf(data.node()), rangeMarker, data.previousNodeId, unformatted)
    }

    override fun hashCode(): Int {
      var result = data.node().nodeId
      result = 31 * result + data.parentNodeId
      result = 31 * result + data.previousNodeId
      return result
    }

    override fun equals(other: Any?): Boolean {
      val o = other as ChildNodeInsertedUpdateTask
      return super.equals(other) && data.node().nodeId == o.data.node().nodeId && data.previousNodeId == o.data.previousNodeId
    }
  }

  /**
   * Inserts every listed node as leading children of the parent, using NULL_NODE_ID as previous
   * sibling.
   */
  private inner class SetChildNodesUpdateTask(private val data: SetChildNodesEventData) : UpdateTagTask(data.parentId) {
    public override fun update(rangeMarker: RangeMarker?, unformatted: MutableList<RangeMarker>) {
      addChildNodes(data.nodes(), rangeMarker, NULL_NODE_ID, unformatted)
    }

    override fun hashCode(): Int {
      return nodeId * 13
    }
  }
}
