// Stand-in for the IDE platform's in-memory file.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(override val name: String, private val type: FileType, var content: CharSequence) : VirtualFile() {
  override val path: String get() = "/light/$name"
  override val fileType: FileType get() = type
  override fun contentsToByteArray() = content.toString().toByteArray()
}
