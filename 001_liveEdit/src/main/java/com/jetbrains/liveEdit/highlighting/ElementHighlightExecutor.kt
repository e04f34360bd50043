/*
 * Provides the shared part of highlighting a tag's element in the running application. highlight
 * picks the tag, either given or found under the caret. It skips the tag if it is already
 * highlighted or ignored, then records itself as ElementHighlighter's last executor and calls the
 * subclass's doHighlight. hideHighlight forgets the last tag and hands it to doHideHighlight.
 */
package com.jetbrains.liveEdit.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag
import java.lang.ref.WeakReference

/**
 * Highlights in the running application the element of a tag, and hides the highlight again.
 */
abstract class ElementHighlightExecutor {
  /**
   * Held weakly so a highlighted tag does not stay in memory after its file is reparsed. A
   * subclass sets it in doHighlight.
   */
  @JvmField var lastHighlightedTagRef: WeakReference<XmlTag>? = null

  /** Highlights the given tag, or the tag at the editor's caret, unless it is highlighted already. */
  fun highlight(editor: Editor, project: Project, tag: XmlTag?) {
    val target = tag ?: tagAtCaret(editor, project) ?: return
    // A repeat caret move inside the same tag does nothing. acceptHighlight also rejects the tag
    // that the user asked to ignore.
    if (lastHighlightedTagRef?.get() === target || !ElementHighlighter.getInstance().acceptHighlight(target)) {
      return
    }
    if (isHighlightingNeed()) {
      // Recorded so ElementHighlighter.hideHighlighting can later hide through this executor in
      // this project.
      ElementHighlighter.getInstance().lastExecutor = this to project
      doHighlight(project, target)
    }
  }

  fun hideHighlight(project: Project) {
    val tag = lastHighlightedTagRef?.get()
    // Cleared first, so highlighting the same tag again afterwards is not taken for a repeat.
    lastHighlightedTagRef = null
    doHideHighlight(project, tag)
  }

  private fun tagAtCaret(editor: Editor, project: Project): XmlTag? {
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
    // Commits the document so the PSI matches the editor text before the caret offset is looked up
    // in it.
    PsiDocumentManager.getInstance(project).commitDocument(editor.document)
    // Passing false counts the found element itself if it is a tag. Otherwise the nearest
    // enclosing tag is used.
    return PsiTreeUtil.getParentOfType(psiFile.findElementAt(editor.caretModel.offset), XmlTag::class.java, false)
  }

  abstract fun doHighlight(project: Project, tag: XmlTag)

  open fun isHighlightingNeed(): Boolean = ElementHighlighter.isHighlightingNeed()

  abstract fun doHideHighlight(project: Project, ifElement: XmlTag?)
}
