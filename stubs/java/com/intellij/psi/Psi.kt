// Stand-in for the IDE platform's PSI: elements, files, the file ↔ document bridge and the per-project managers.
// Committing a document reparses its file and merges the new tree into the old one, so that elements an edit did
// not touch keep their identity; the merge's changes go to the project's POM listeners as a tree-change event.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.PomManager
import com.intellij.psi.impl.PsiManagerEx
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.tree.IElementType
import com.intellij.testFramework.LightVirtualFile
import java.util.concurrent.ConcurrentHashMap

interface PsiElement : UserDataHolder {
  val parent: PsiElement?
  val containingFile: PsiFile
  val project: Project
  val isValid: Boolean
  val text: String
  val textLength: Int
  val textRange: TextRange
  val node: ASTNode
  val children: Array<PsiElement>
  fun delete()
}

interface PsiFile : PsiElement {
  val viewProvider: FileViewProvider
  val virtualFile: VirtualFile
  val fileType: FileType
  val isPhysical: Boolean
  fun findElementAt(offset: Int): PsiElement?
}

open class PsiWhiteSpace(text: String) : LeafElement(WHITE_SPACE, text) {
  companion object {
    @JvmField val WHITE_SPACE = IElementType("WHITE_SPACE")
  }
}

class PsiErrorElement(text: String) : LeafElement(ERROR, text) {
  companion object {
    @JvmField val ERROR = IElementType("ERROR_ELEMENT")
  }
}

class PsiComment(text: String) : LeafElement(COMMENT, text) {
  companion object {
    @JvmField val COMMENT = IElementType("COMMENT")
  }
}

class FileViewProvider internal constructor(val virtualFile: VirtualFile) {
  val document: Document get() = FileDocumentManager.getInstance().getDocument(virtualFile)
  val contents: CharSequence get() = document.charsSequence
}

open class PsiManager(val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, PsiFileImpl>()

  fun findFile(file: VirtualFile): PsiFile? = files[file] ?: if (!file.isValid) null else
    files.computeIfAbsent(file) { PsiFileImpl.create(FileViewProvider(file), project) }

  fun getCachedPsiFile(file: VirtualFile): PsiFile? = files[file]

  internal fun cachedFiles(document: Document) = files.values.filter { it.viewProvider.document === document }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = PsiManagerEx.getInstanceEx(project)
  }
}

class PsiDocumentManager(private val project: Project) {
  fun isCommitted(document: Document) = PsiManager.getInstance(project).cachedFiles(document).all { it.stamp == document.modificationStamp }

  /** Reparses the document's file and reports what changed to the project's tree listeners. */
  fun commitDocument(document: Document) {
    for (file in PsiManager.getInstance(project).cachedFiles(document)) {
      if (file.stamp == document.modificationStamp) continue
      val event = file.reparse(document)
      if (event.changedElements.isNotEmpty()) PomManager.getModel(project).fireTreeChange(event)
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}

class PsiFileFactory(private val project: Project) {
  /** A PSI file over a light in-memory file of the language's file type. */
  fun createFileFromText(name: String, language: Language, text: CharSequence, eventSystemEnabled: Boolean, markAsCopy: Boolean): PsiFile {
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName("$name.${language.id.lowercase()}")
    return PsiManager.getInstance(project).findFile(LightVirtualFile(name, fileType, text))!!
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiFileFactory = project.getService(PsiFileFactory::class.java)
  }
}
