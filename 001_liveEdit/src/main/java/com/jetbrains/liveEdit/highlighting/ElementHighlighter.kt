/*
 * Follows the caret of HTML editors while enabled and highlights the page element of the tag under
 * the caret. Enabling attaches a caret listener to each open HTML editor, and to each one created
 * later, all tied to one disposable. Disabling disposes of that disposable, which removes every
 * listener at once, and hides the current highlight. The last executor and project that
 * highlighted are remembered so the highlight can be hidden later. A tag can also be ignored until
 * the caret reaches a different one.
 */
package com.jetbrains.liveEdit.highlighting

import com.intellij.ide.highlighter.HtmlFileType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorFactoryListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlTag
import com.jetbrains.liveEdit.ApplicationInspector
import com.jetbrains.liveEdit.CssSelectorCreator
import java.lang.ref.WeakReference

/**
 * While enabled, follows the caret of HTML editors and highlights in the page the element of the tag under it.
 */
class ElementHighlighter {
  @Volatile private var enabled = false
  /**
   * Parent of the editor factory listener and of each caret listener's removal. It is null while
   * disabled.
   */
  private var listenersDisposable: Disposable? = null
  @Volatile internal var lastExecutor: Pair<ElementHighlightExecutor, Project>? = null
  /**
   * Weak reference to a tag that must not be highlighted again until another tag is accepted.
   */
  @Volatile private var ignoredTag: WeakReference<XmlTag>? = null

  fun setEnabled(value: Boolean) {
    // Returning early keeps a second enable from attaching a second listener to each editor.
    if (enabled == value) return
    enabled = value
    if (value) {
      val disposable = Disposer.newDisposable()
      listenersDisposable = disposable
      val factory = EditorFactory.getInstance()
      factory.addEditorFactoryListener(object : EditorFactoryListener {
        override fun editorCreated(editor: Editor) = follow(editor)
      }, disposable)
      // Editors already open when highlighting is enabled get no editorCreated event, so they are
      // followed here.
      factory.allEditors.forEach { follow(it) }
    }
    else {
      listenersDisposable?.let { Disposer.dispose(it) }
      listenersDisposable = null
      // Only listeners are removed above. The highlight already shown in the page is removed here.
      hideHighlighting()
    }
  }

  private fun follow(editor: Editor) {
    val project = editor.project ?: return
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
    // Only HTML editors are followed. Other file types never get a caret listener.
    if (file.fileType != HtmlFileType.INSTANCE) return
    val listener = object : ElementHighlighterOnCaretChangeBase(HtmlElementHighlightExecutor()) {
      override fun run() {
        // a file with its own executor highlights through its own caret listener
        val psiFile = PsiManager.getInstance(project).findFile(file) ?: return
        // Checked on each move, because the file may gain a custom executor after the listener was
        // attached.
        if (isHighlightingNeed() && LiveEditElementPreviewProvider.CUSTOM_HIGHLIGHT_EXECUTOR_KEY.get(psiFile) == null) {
          highlightExecutor.highlight(editor, project, null)
        }
      }
    }
    editor.caretModel.addCaretListener(listener)
    // listenersDisposable is set before any editor is followed, so it is not null here. Disposing
    // of it detaches this listener from the editor.
    Disposer.register(listenersDisposable!!, Disposable { listener.dispose(editor) })
  }

  fun hideHighlighting() {
    val (executor, project) = lastExecutor ?: return
    // Cleared before hiding, so a second call does nothing.
    lastExecutor = null
    if (!project.isDisposed) executor.hideHighlight(project)
  }

  /** Hides the highlight; the same tag is not highlighted again until the caret moves to another one. */
  fun hideAndIgnoreHighlightUntilElementChanged() {
    // Shares the executor's weak reference, so the tag stays marked even after hideHighlight drops
    // the executor's own field.
    ignoredTag = lastExecutor?.first?.lastHighlightedTagRef
    hideHighlighting()
  }

  internal fun acceptHighlight(tag: XmlTag): Boolean {
    // Example: after hide-and-ignore on tag A, moving within A returns false. Moving to tag B
    // clears the mark, so a later return to A highlights again.
    if (ignoredTag?.get() === tag) return false
    ignoredTag = null
    return true
  }

  /** The default executor: the page's element is found by a selector built from the tag. */
  private class HtmlElementHighlightExecutor : ElementHighlightExecutor() {
    override fun doHighlight(project: Project, tag: XmlTag) {
      // Recorded before the inspector call, so a repeat move inside the tag is skipped.
      lastHighlightedTagRef = WeakReference(tag)
      val selectorCreator = CssSelectorCreator().create(tag)
      ApplicationInspector.getInstance().highlightElement(project, tag.containingFile.virtualFile, selectorCreator.selector, selectorCreator.selectorSubject())
    }

    override fun doHideHighlight(project: Project, ifElement: XmlTag?) = ApplicationInspector.getInstance().hideHighlight(project)
  }

  companion object {
    @JvmStatic fun getInstance(): ElementHighlighter = ApplicationManager.getApplication().getService(ElementHighlighter::class.java)

    /**
     * Reads the volatile flag, so caret listeners see a disable made on another thread.
     */
    @JvmStatic fun isHighlightingNeed(): Boolean = getInstance().enabled
  }
}
