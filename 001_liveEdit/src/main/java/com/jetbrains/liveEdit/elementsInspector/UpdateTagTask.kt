package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.editor.RangeMarker
import org.jetbrains.wip.protocol.NodeIdentifiable

/**
 * A queued change of the children of a node, applied to the text at the node's range marker (null for the
 * document node). Tasks of one class for one node are equal.
 */
abstract class UpdateTagTask(val nodeId: Int) : NodeIdentifiable {
  override fun nodeId() = nodeId

  abstract fun update(rangeMarker: RangeMarker?, unformatted: MutableList<RangeMarker>)

  /**
   * Exact classes are compared, not subtypes, so tasks of different kinds for the same node never
   * count as equal.
   */
  override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as UpdateTagTask).nodeId == nodeId

  /**
   * Consistent with equals: equal tasks share a node id.
   */
  override fun hashCode() = nodeId
}
