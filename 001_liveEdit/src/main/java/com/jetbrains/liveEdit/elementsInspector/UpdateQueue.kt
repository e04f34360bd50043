package com.jetbrains.liveEdit.elementsInspector

import gnu.trove.TObjectHashingStrategy
import org.jetbrains.wip.protocol.NodeIdentifiable
import org.jetbrains.wip.protocol.dom.AttributeModifiedEventData
import org.jetbrains.wip.protocol.dom.AttributeRemovedEventData
import org.jetbrains.wip.protocol.dom.CharacterDataModifiedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeCountUpdatedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeRemovedEventData

/**
 * Max task in a queue without reload, read from the "idea.live.edit.max.tasks" system property.
 */
val MAX_TASKS_WITHOUT_RELOAD = Integer.valueOf(System.getProperty("idea.live.edit.max.tasks", "100"))

private val NULL_NODE_ID = 0

/**
 * Two events count as duplicates when they share the node id, the concrete class and the name or
 * parent id. In that case a queued update can stand in for another.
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

    // Events of different classes are never equal, even when they share a node id.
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

    // UpdateTagTask defers to its own equals. Hashing also uses its own hashCode, so both stay
    // consistent.
    return if (o1 is UpdateTagTask) {
      o1 == o2
    }
    else true
  }
}
