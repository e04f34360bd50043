package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.psi.xml.XmlTag
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * The "Structure" tab: the tags of the inspected page as a tree; selecting a tag puts the text editor's caret on it.
 */
class InspectorStructureViewWrapper(private val view: ElementsView) {
  private val tree = JTree(DefaultMutableTreeNode())
  val component: JComponent = JScrollPane(tree)

  private class TagNode(val tag: XmlTag) {
    override fun toString() = tag.name
  }

  fun setTextEditor(textEditor: TextEditor) {
    // Builds the first tree before any edit arrives.
    rebuild()
    // Deferred to the Swing event thread, where the tree model is replaced.
    textEditor.editor.document.addDocumentListener { _, _, _, _ -> SwingUtilities.invokeLater { rebuild() } }
    // Replacing the model on a document change removes the old selection: only an added one moves the caret.
    tree.addTreeSelectionListener { event ->
      if (!event.isAddedPath) return@addTreeSelectionListener
      val tag = ((event.path.lastPathComponent as DefaultMutableTreeNode).userObject as? TagNode)?.tag
      // A node can outlive an edit until the rebuild runs, so its tag is checked before its range
      // is used.
      if (tag != null && tag.isValid) {
        textEditor.editor.caretModel.moveToOffset(tag.textRange.startOffset)
      }
    }
  }

  private fun rebuild() {
    // Recurses once per level of tag nesting.
    fun node(tag: XmlTag): DefaultMutableTreeNode = DefaultMutableTreeNode(TagNode(tag)).apply { tag.subTags.forEach { add(node(it)) } }
    // With no file or no root tag, the old tree is kept.
    val root = view.psiFile?.rootTag ?: return
    tree.model = DefaultTreeModel(node(root))
  }
}
