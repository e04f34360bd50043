// Stand-in for the IDE platform's packaging of changed files: each file is copied into the output folder of every
// artifact that contains it, on a pooled thread.
package com.intellij.packaging.impl.ui.actions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packaging.artifacts.Artifact
import java.io.File

object PackageFileWorker {
  /**
   * packIntoArchives is ignored here; nothing is packed into archives.
   */
  @JvmStatic fun startPackagingFiles(project: Project, files: List<VirtualFile>, artifacts: Array<Artifact>, packIntoArchives: Boolean): ActionCallback {
    val callback = ActionCallback()
    ApplicationManager.getApplication().executeOnPooledThread(Runnable {
      for (file in files) {
        val source = File(file.path).canonicalFile
        for (artifact in artifacts) {
          val relative = source.toRelativeString(artifact.sourceRoot)
          if (artifact.outputPath == null || relative.startsWith("..")) continue
          source.copyTo(File(artifact.outputPath, relative), overwrite = true)
        }
      }
      callback.setDone()
    })
    return callback
  }
}
