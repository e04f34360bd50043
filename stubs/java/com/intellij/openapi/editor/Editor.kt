// Stand-in for the IDE platform's text editors: a Swing text area that shows a document, a caret with listeners,
// and the factory that tells listeners of each new editor.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.SwingUtilities

interface Editor {
  val document: Document
  val project: Project?
  val caretModel: CaretModel
  val component: JComponent
}

class CaretModel internal constructor() {
  private val listeners = CopyOnWriteArrayList<CaretListener>()
  var offset = 0
    private set

  fun addCaretListener(listener: CaretListener) { listeners.add(listener) }
  fun removeCaretListener(listener: CaretListener) { listeners.remove(listener) }

  fun moveToOffset(offset: Int) {
    this.offset = offset
    // The event carries nothing. The platform's caret event gives the old and new caret positions.
    val event = CaretEvent()
    listeners.forEach { it.caretPositionChanged(event) }
  }
}

class EditorImpl internal constructor(override val document: Document, override val project: Project?) : EditorEx {
  override val caretModel = CaretModel()
  private val textArea = JTextArea(document.text)
  override val component: JComponent get() = textArea

  init {
    document.addDocumentListener { d, _, _, _ -> val text = d.text; SwingUtilities.invokeLater { textArea.text = text } }
  }

  /** In renderer mode the user cannot edit the text. */
  override fun setRendererMode(value: Boolean) { textArea.isEditable = !value }
}

interface EditorFactoryListener {
  fun editorCreated(editor: Editor)
}

class EditorFactory {
  val allEditors: MutableList<Editor> = CopyOnWriteArrayList()
  private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

  fun createEditor(document: Document, project: Project?): Editor =
    EditorImpl(document, project).also { editor -> allEditors.add(editor); listeners.forEach { it.editorCreated(editor) } }

  /**
   * Only removes the editor from allEditors. The platform's factory also disposes the editor and
   * tells factory listeners it was released; this stub has no such callback.
   */
  fun releaseEditor(editor: Editor) {
    allEditors.remove(editor)
  }

  fun addEditorFactoryListener(listener: EditorFactoryListener, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent, Disposable { listeners.remove(listener) })
  }

  companion object {
    private val instance = EditorFactory()
    @JvmStatic fun getInstance() = instance
  }
}
