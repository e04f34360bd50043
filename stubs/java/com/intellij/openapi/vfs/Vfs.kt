// Stand-in for the IDE platform's virtual file system: files of the local disk (a refresh reports what changed
// on disk to VFS_CHANGES listeners) and light files held in memory.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.VFileEvent
import com.intellij.util.messages.Topic
import java.io.File
import java.util.concurrent.ConcurrentHashMap

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  open val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
  open val isValid: Boolean get() = true
  abstract fun contentsToByteArray(): ByteArray
  override fun toString() = path
}

class LocalVirtualFile internal constructor(val ioFile: File) : VirtualFile() {
  override val name: String get() = ioFile.name
  override val path: String get() = ioFile.absolutePath
  override val isValid: Boolean get() = ioFile.exists()
  internal var stamp = ioFile.lastModified() to ioFile.length()
  override fun contentsToByteArray(): ByteArray = ioFile.readBytes()

  fun setText(text: String) {
    ioFile.writeText(text)
    stamp = ioFile.lastModified() to ioFile.length()
  }
}

object LocalFileSystem {
  private val files = ConcurrentHashMap<String, LocalVirtualFile>()

  @JvmStatic fun getInstance() = this

  /**
   * Directories give null here; the platform also finds directories.
   */
  fun findFileByIoFile(file: File): VirtualFile? =
    if (file.isFile) files.computeIfAbsent(file.absolutePath) { LocalVirtualFile(file.absoluteFile) } else null

  /**
   * Learns the files of the open projects, and compares the known ones with the disk: a changed file's unmodified
   * document is reloaded, then listeners hear of it.
   */
  fun refresh() {
    for (project in ProjectManager.getInstance().openProjects) File(project.basePath).walk().filter { it.isFile }.forEach { findFileByIoFile(it) }
    val changed = files.values.filter { it.stamp != (it.ioFile.lastModified() to it.ioFile.length()) }
    if (changed.isEmpty()) return
    for (file in changed) {
      file.stamp = file.ioFile.lastModified() to file.ioFile.length()
      FileDocumentManager.getInstance().reloadFromDisk(file)
    }
    ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(changed.map { VFileEvent(it, false) })
  }
}

object VirtualFileManager {
  @JvmField val VFS_CHANGES = Topic.create(BulkFileListener::class.java)
}
