// Stand-in for the IDE platform's tree-change event: for each changed parent, its children that were added (0),
// removed (1) or replaced (2).
package com.intellij.pom.tree.events

import com.intellij.lang.ASTNode

class ChangeInfo(val changeType: Int)

class TreeChange {
  private val changes = LinkedHashMap<ASTNode, ChangeInfo>()
  val affectedChildren: Array<ASTNode> get() = changes.keys.toTypedArray()
  fun getChangeByChild(child: ASTNode): ChangeInfo = changes[child]!!
  internal fun add(child: ASTNode, type: Int) { changes[child] = ChangeInfo(type) }
}

class TreeChangeEvent(val rootElement: ASTNode) {
  private val changes = LinkedHashMap<ASTNode, TreeChange>()
  val changedElements: Array<ASTNode> get() = changes.keys.toTypedArray()

  fun getChangesByElement(element: ASTNode): TreeChange = changes[element]!!

  fun addChange(parent: ASTNode, child: ASTNode, changeType: Int) = changes.getOrPut(parent) { TreeChange() }.add(child, changeType)

  companion object {
    const val ADDED = 0
    const val REMOVED = 1
    const val REPLACED = 2
  }
}
