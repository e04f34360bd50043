// Stand-in for the IDE's mapping of page URLs to project files: file: URLs name files of the local disk.
package com.intellij.javascript.debugger.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import java.io.File
import java.net.URI

class DebuggableFileFinder {
  fun findFile(url: Url, project: Project?): VirtualFile? {
    val spec = url.toExternalForm()
    return if (spec.startsWith("file:")) LocalFileSystem.getInstance().findFileByIoFile(File(URI(spec))) else null
  }
}
