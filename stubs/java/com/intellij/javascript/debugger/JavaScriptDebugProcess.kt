// Stand-in for the IDE's JavaScript debug process and its file helpers.
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.DebugProcessImpl
import org.jetbrains.debugger.connection.VmConnection
import java.io.File

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(session: XDebugSession, connection: C, val finder: DebuggableFileFinder) :
  DebugProcessImpl<C>(session, connection) {
  open val isElementsInspectorEnabled: Boolean get() = true
}

object JsFileUtil {
  /** The file's path relative to the project folder, or its whole path outside it. */
  @JvmStatic fun getShortenedFilePath(file: VirtualFile, project: Project): String {
    val relative = File(file.path).relativeTo(File(project.basePath)).path
    return if (relative.startsWith("..")) file.path else relative
  }
}
