// Stand-in for the IDE platform's file document manager implementation: the line separator a file was loaded with.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

object FileDocumentManagerImpl {
  @JvmStatic fun getLineSeparator(document: Document, file: VirtualFile): String =
    FileDocumentManager.getInstance().separators[document] ?: "\n"
}
