// Stand-in for the IDE's file watchers: a project's watcher tasks are its settings, read from
// `.idea/watchers.properties` (source extension=output extension). The stand-in task "compiles" a file by writing
// its text to the file of the output extension beside it; the file system is then refreshed, as after a real task.
package com.intellij.plugins.watcher

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.Properties

object FwTaskRunner {
  @JvmStatic fun tryFindTasksAndRun(project: Project, file: VirtualFile) {
    val settings = File(project.basePath, ".idea/watchers.properties")
    if (!settings.isFile) return
    val output = Properties().apply { settings.reader().use { load(it) } }.getProperty(file.name.substringAfterLast('.')) ?: return
    val source = File(file.path)
    File(source.parentFile, source.nameWithoutExtension + "." + output).writeText(source.readText())
    println("file watcher: ${source.name} -> ${source.nameWithoutExtension}.$output")
    LocalFileSystem.refresh()
  }
}
