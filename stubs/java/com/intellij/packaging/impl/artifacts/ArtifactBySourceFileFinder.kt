// Stand-in for the IDE platform's lookup of the artifacts that contain a source file.
package com.intellij.packaging.impl.artifacts

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packaging.artifacts.Artifact
import com.intellij.packaging.artifacts.ArtifactManager
import java.io.File

class ArtifactBySourceFileFinder(private val project: Project) {
  /**
   * Matches by the path of the artifact's source folder. The platform looks at each artifact's
   * packaging elements instead.
   */
  fun findArtifacts(file: VirtualFile): Collection<Artifact> =
    ArtifactManager.getInstance(project).artifacts.filter { File(file.path).canonicalPath.startsWith(it.sourceRoot.path + File.separator) }

  companion object {
    @JvmStatic fun getInstance(project: Project): ArtifactBySourceFileFinder = project.getService(ArtifactBySourceFileFinder::class.java)
  }
}
