// Stand-in for the IDE platform's project: a folder opened in the IDE, with its own services and message bus.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String, val name: String) : UserDataHolderBase(), Disposable {
  val messageBus = MessageBus()
  val isDefault = false
  @Volatile var isDisposed = false
    private set
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** Project services are made on first use, from a constructor that takes the project, or none. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T = services.computeIfAbsent(serviceClass) {
    // Any class becomes a service here; the platform serves only those declared in plugin.xml.
    val constructor = serviceClass.declaredConstructors.first()
    constructor.isAccessible = true
    if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
  } as T

  override fun dispose() {
    isDisposed = true
    ProjectManager.getInstance().openProjects.remove(this)
  }
}

class ProjectManager {
  val openProjects: MutableList<Project> = java.util.concurrent.CopyOnWriteArrayList()

  companion object {
    private val instance = ProjectManager()
    @JvmStatic fun getInstance() = instance
  }
}

object ProjectUtil {
  @JvmStatic fun isProjectOrWorkspaceFile(file: VirtualFile, fileType: FileType) = file.path.contains("/.idea/")

  @JvmStatic fun guessProjectForContentFile(file: VirtualFile): Project? =
    ProjectManager.getInstance().openProjects.firstOrNull { file.path.startsWith(it.basePath) }
}

/** Marks what may run while indexes are being built; the stand-in never builds indexes. */
interface DumbAware
