package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.WeakHashMap

/**
 * Links the in-memory file of the inspected page to the project file the page was loaded from, so that references
 * in the inspected text resolve against the real source.
 */
object InspectorFileReferenceHelper {
  /**
   * Weak keys: an entry is dropped once its inspector file is no longer referenced.
   */
  private val realFiles = WeakHashMap<VirtualFile, VirtualFile>()

  @JvmStatic fun registerFile(inspectorFile: VirtualFile, realFile: VirtualFile) {
    synchronized(realFiles) { realFiles[inspectorFile] = realFile }
  }
}
