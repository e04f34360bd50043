// Stand-in for the IDE platform's file ↔ document bridge: a file's document is loaded once; saving writes it to disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.VFileEvent
import com.intellij.psi.PsiDocumentManager
import com.intellij.testFramework.LightVirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

open class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  private val saved = ConcurrentHashMap<Document, String>()
  internal val separators = ConcurrentHashMap<Document, String>()

  /**
   * Never null here, for any file; the platform's getDocument gives null for binary or too large
   * files.
   */
  fun getDocument(file: VirtualFile): Document = documents.computeIfAbsent(file) {
    val text = if (file is LightVirtualFile) file.content.toString() else String(file.contentsToByteArray())
    DocumentImpl(text).also {
      saved[it] = it.text
      separators[it] = if (text.contains("\r\n")) "\r\n" else "\n"
    }
  }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  fun isDocumentUnsaved(document: Document) = saved[document] != document.text

  /** Writes the unsaved documents to disk; listeners hear of the files, as changes made by a save. */
  fun saveAllDocuments() {
    val events = ArrayList<VFileEvent>()
    for ((file, document) in documents) {
      if (file is LocalVirtualFile && isDocumentUnsaved(document)) {
        file.setText(document.text.replace("\n", separators[document] ?: "\n"))
        saved[document] = document.text
        events.add(VFileEvent(file, true))
      }
    }
    if (events.isNotEmpty()) ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(events)
  }

  /** A file changed on disk: its document, unless it has unsaved edits, takes the new text and PSI follows. */
  fun reloadFromDisk(file: VirtualFile) {
    val document = documents[file] ?: return
    if (isDocumentUnsaved(document)) return
    val text = String(file.contentsToByteArray()).replace("\r\n", "\n")
    ApplicationManager.getApplication().runWriteAction(Computable { document.setText(text) })
    saved[document] = document.text
    for (project in ProjectManager.getInstance().openProjects) PsiDocumentManager.getInstance(project).commitDocument(document)
  }

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance() = instance
  }
}

interface FileEditor {
  val component: JComponent
}

interface TextEditor : FileEditor {
  val editor: Editor
}
