package com.jetbrains.liveEdit.update

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.concurrency.Promise

/** Pushes a file's new source into the application. */
fun interface SetSourceExecutor {
  /**
   * Gives the promises of the pushes started for this source.
   */
  fun execute(file: VirtualFile, source: CharSequence): List<Promise<*>>
}
