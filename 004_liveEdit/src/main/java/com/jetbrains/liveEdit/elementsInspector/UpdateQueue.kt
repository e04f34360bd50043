/*
 * Supplies a Trove hashing strategy under which DOM change events, and UpdateTagTask objects, are
 * equal when they share a class and node id. Attribute events must also match on attribute name,
 * and child-removed events on parent node id. UpdateTagTask uses its own hashCode and equals.
 */
package com.jetbrains.liveEdit.elementsInspector

import gnu.trove.TObjectHashingStrategy
import org.jetbrains.wip.protocol.NodeIdentifiable
import org.jetbrains.wip.protocol.dom.AttributeModifiedEventData
import org.jetbrains.wip.protocol.dom.AttributeRemovedEventData
import org.jetbrains.wip.protocol.dom.CharacterDataModifiedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeCountUpdatedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeRemovedEventData

const val NULL_NODE_ID = 0
// events of the same kind for the same node (and same attribute or parent) are treated as equal
val HASHING_STRATEGY = object: TObjectHashingStrategy<NodeIdentifiable> {
  override fun computeHashCode(obj: NodeIdentifiable): Int {
    return when (obj) {
      is AttributeModifiedEventData -> {
        (obj.nodeId() * 31) + obj.name().hashCode()
      }
      is AttributeRemovedEventData -> {
        obj.nodeId() * 23 + obj.name().hashCode()
      }
      is ChildNodeRemovedEventData -> {
        // For example, nodeId 5 with parentNodeId 2 hashes to 5 + 46 = 51.
        obj.nodeId() + obj.parentNodeId * 23
      }
      is ChildNodeCountUpdatedEventData -> {
        obj.nodeId() * 17
      }
      is UpdateTagTask -> {
        obj.hashCode()
      }
      else -> {
        (obj as CharacterDataModifiedEventData).nodeId()
      }
    }
  }

  override fun equals(o1: NodeIdentifiable, o2: NodeIdentifiable): Boolean {
    if (o1 === o2) {
      return true
    }
    // The class check means the casts below cannot fail, and events of different kinds are never
    // equal even when their hashes collide.
    if (o1.nodeId() != o2.nodeId() || o1.javaClass != o2.javaClass) {
      return false
    }
    when {
      o1 is AttributeModifiedEventData -> {
        return o1.name() == (o2 as AttributeModifiedEventData).name()
      }
      o1 is AttributeRemovedEventData -> {
        return o1.name() == (o2 as AttributeRemovedEventData).name()
      }
      o1 is ChildNodeRemovedEventData -> {
        return o1.getParentNodeId().equals((o2 as ChildNodeRemovedEventData).getParentNodeId())
      }
      o1 is UpdateTagTask -> {
        return o1.equals(o2)
      }
      else -> {
        // The remaining kinds, such as child-count updates and character-data changes, are equal
        // whenever class and node id match.
        return true
      }
    }
  }
}
