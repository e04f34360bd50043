// Stand-in for the IDE platform's PSI tree: leaves and composites that are both PSI elements and AST nodes,
// the merge of a reparsed tree into the old one, and the buffer visitor that writes a subtree's text.
package com.intellij.psi.impl.source.tree

import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.pom.tree.events.TreeChangeEvent
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.tree.IElementType
import com.intellij.psi.xml.XmlComment
import com.intellij.psi.xml.XmlTag

abstract class TreeElement(override val elementType: IElementType) : UserDataHolderBase(), ASTNode, PsiElement {
  internal var treeParentElement: CompositeElement? = null
  internal var offset = 0
  internal var valid = true

  override val parent: PsiElement? get() = treeParentElement
  /**
   * Every node is its own PSI element here; in the platform a composite node's PSI is often a
   * separate object.
   */
  override val psi: PsiElement get() = this
  override val node: ASTNode get() = this
  override val startOffset: Int get() = offset
  override val chars: CharSequence get() = text
  override val textLength: Int get() = text.length
  override val textRange: TextRange get() = TextRange(offset, offset + textLength)
  override val containingFile: PsiFile get() = generateSequence(this as TreeElement) { it.treeParentElement }.last() as PsiFile
  override val project: Project get() = containingFile.project
  override val isValid: Boolean get() = valid && (this is PsiFileImpl || treeParentElement?.isValid == true)
  override val children: Array<PsiElement> get() = emptyArray()
  override fun findChildByType(type: IElementType): ASTNode? = null

  /** Deletes the element's text from the document, which is then committed. */
  override fun delete() = (containingFile as PsiFileImpl).replaceText(textRange, "")

  internal abstract fun accept(visitor: AstBufferUtil.BufferVisitor)
  override fun toString() = "${javaClass.simpleName}(${text.take(30)})"
}

open class LeafElement(type: IElementType, override val text: String) : TreeElement(type) {
  override fun accept(visitor: AstBufferUtil.BufferVisitor) = visitor.visitLeaf(this)
}

open class CompositeElement(type: IElementType) : TreeElement(type) {
  val childList = ArrayList<TreeElement>()

  override val text: String get() = childList.joinToString("") { it.text }
  override val children: Array<PsiElement> get() = childList.toTypedArray()
  override fun findChildByType(type: IElementType): ASTNode? = childList.firstOrNull { it.elementType == type }
  override fun accept(visitor: AstBufferUtil.BufferVisitor) = visitor.visitComposite(this)

  fun add(child: TreeElement): CompositeElement {
    childList.add(child)
    child.treeParentElement = this
    return this
  }

  internal fun layOut(start: Int): Int {
    offset = start
    var position = start
    for (child in childList) {
      child.treeParentElement = this
      if (child is CompositeElement) position = child.layOut(position) else { child.offset = position; position += child.textLength }
    }
    return position
  }

  /** The deepest leaf at the offset. */
  internal fun leafAt(offset: Int): TreeElement? {
    for (child in childList) {
      if (offset >= child.offset && offset < child.offset + child.textLength) return if (child is CompositeElement) child.leafAt(offset) else child
    }
    return null
  }
}

/**
 * Merges a freshly parsed list of children into an old composite: children with the same text are kept as they
 * are, children of the same kind are merged in turn, the rest are replaced, removed or added, and each such change
 * is recorded in the event.
 */
internal fun mergeChildren(old: CompositeElement, fresh: List<TreeElement>, event: TreeChangeEvent) {
  val before = ArrayList(old.childList)
  val result = ArrayList<TreeElement>()
  fun identical(a: TreeElement, b: TreeElement) = sameKind(a, b) && a.text == b.text
  var prefix = 0
  while (prefix < before.size && prefix < fresh.size && identical(before[prefix], fresh[prefix])) prefix++
  var suffix = 0
  while (suffix < before.size - prefix && suffix < fresh.size - prefix && identical(before[before.size - 1 - suffix], fresh[fresh.size - 1 - suffix])) suffix++
  result.addAll(before.subList(0, prefix))
  var oldMiddle = before.subList(prefix, before.size - suffix).toList()
  var newMiddle = fresh.subList(prefix, fresh.size - suffix).toList()
  // children of the same kind at both ends of the changed part are merged, not replaced
  val head = ArrayList<TreeElement>()
  while (oldMiddle.isNotEmpty() && newMiddle.isNotEmpty() && sameKind(oldMiddle.first(), newMiddle.first()) && (oldMiddle.size == newMiddle.size || oldMiddle.first() is CompositeElement)) {
    head.add(mergeInto(oldMiddle.first(), newMiddle.first(), old, event))
    oldMiddle = oldMiddle.drop(1); newMiddle = newMiddle.drop(1)
  }
  val tail = ArrayList<TreeElement>()
  while (oldMiddle.isNotEmpty() && newMiddle.isNotEmpty() && sameKind(oldMiddle.last(), newMiddle.last()) && (oldMiddle.size == newMiddle.size || oldMiddle.last() is CompositeElement)) {
    tail.add(0, mergeInto(oldMiddle.last(), newMiddle.last(), old, event))
    oldMiddle = oldMiddle.dropLast(1); newMiddle = newMiddle.dropLast(1)
  }
  result.addAll(head)
  if (oldMiddle.size == newMiddle.size) {
    for (i in oldMiddle.indices) {
      invalidate(oldMiddle[i])
      result.add(newMiddle[i])
      event.addChange(old, newMiddle[i], TreeChangeEvent.REPLACED)
    }
  }
  else {
    oldMiddle.forEach { invalidate(it); event.addChange(old, it, TreeChangeEvent.REMOVED) }
    newMiddle.forEach { result.add(it); event.addChange(old, it, TreeChangeEvent.ADDED) }
  }
  result.addAll(tail)
  result.addAll(before.subList(before.size - suffix, before.size))
  old.childList.clear()
  result.forEach { old.add(it) }
}

private fun mergeInto(old: TreeElement, fresh: TreeElement, parent: CompositeElement, event: TreeChangeEvent): TreeElement {
  if (old.text == fresh.text) return old
  if (old is CompositeElement && fresh is CompositeElement) {
    mergeChildren(old, fresh.childList, event)
    return old
  }
  invalidate(old)
  event.addChange(parent, fresh, TreeChangeEvent.REPLACED)
  return fresh
}

private fun sameKind(a: TreeElement, b: TreeElement) =
  a.javaClass == b.javaClass && a.elementType == b.elementType && (a !is XmlTag || a.name == (b as XmlTag).name)

private fun invalidate(element: TreeElement) {
  element.valid = false
  if (element is CompositeElement) element.childList.forEach { invalidate(it) }
}

object AstBufferUtil {
  /** Writes the text of an element's subtree into a buffer; subclasses may write parts their own way. */
  open class BufferVisitor(private val element: PsiElement, private val skipWhitespace: Boolean, private val skipComments: Boolean) {
    @JvmField protected var buffer: CharArray? = null
    @JvmField protected var end = 0

    open fun visitLeaf(leaf: LeafElement) {
      if ((skipComments && leaf is PsiComment) || (skipWhitespace && leaf is com.intellij.psi.PsiWhiteSpace)) return
      leaf.text.toCharArray().copyInto(buffer!!, end)
      end += leaf.textLength
    }

    open fun visitComposite(composite: CompositeElement) {
      if (skipComments && composite is XmlComment) return
      composite.childList.forEach { it.accept(this) }
    }

    fun createCharSequence(): CharSequence {
      buffer = CharArray(element.textLength)
      end = 0
      (element as TreeElement).accept(this)
      return String(buffer!!, 0, end)
    }
  }
}
