// Stand-in for the IDE platform's project artifacts: a folder of sources that packaging copies into an output
// folder. A project's artifacts are its settings, read from `.idea/artifacts.properties` (name=sourceDir;outputDir).
package com.intellij.packaging.artifacts

import com.intellij.openapi.project.Project
import java.io.File
import java.util.Properties

class Artifact(val sourceRoot: File, val outputPath: String?)

class ArtifactManager(private val project: Project) {
  val artifacts: Array<Artifact> get() {
    val file = File(project.basePath, ".idea/artifacts.properties")
    if (!file.isFile) return emptyArray()
    val properties = Properties().apply { file.reader().use { load(it) } }
    return properties.stringPropertyNames().sorted().map { name ->
      val (source, output) = (properties.getProperty(name) + ";").split(';')
      Artifact(File(project.basePath).resolve(source).canonicalFile, output.ifEmpty { null }?.let { File(project.basePath).resolve(it).path })
    }.toTypedArray()
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ArtifactManager = project.getService(ArtifactManager::class.java)
  }
}
