// Stand-in for the IDE platform's provider of text editors for files.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

class TextEditorProvider {
  fun createEditor(project: Project, file: VirtualFile): FileEditor {
    val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file), project)
    return object : TextEditor {
      override val editor: Editor = editor
      override val component: JComponent = editor.component
    }
  }

  /**
   * Only a TextEditor is accepted, and only its editor is released from the factory. The
   * platform's provider disposes the FileEditor itself.
   */
  fun disposeEditor(editor: FileEditor) = EditorFactory.getInstance().releaseEditor((editor as TextEditor).editor)

  companion object {
    private val instance = TextEditorProvider()
    @JvmStatic fun getInstance() = instance
  }
}
