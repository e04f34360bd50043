package com.jetbrains.liveEdit.update

import com.intellij.openapi.vfs.VirtualFile

/** The files that an update pushed into the application, or that it needs a restart instead. */
class UpdateResult(val files: Set<VirtualFile>, val restartRequired: Boolean = false) {
  companion object {
    @JvmField val EMPTY = UpdateResult(emptySet())
    /**
     * Nothing was pushed, because the edit needs the application restarted instead.
     */
    @JvmField val RESTART_REQUIRED = UpdateResult(emptySet(), true)
  }
}
