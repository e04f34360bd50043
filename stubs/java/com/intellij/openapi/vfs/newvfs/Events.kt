// Stand-in for the IDE platform's file system events: a change found by a refresh, or one written by a save.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile

class VFileEvent(val file: VirtualFile, isFromSave: Boolean) {
  val isFromRefresh = !isFromSave
}

interface BulkFileListener {
  fun after(events: List<VFileEvent>) {}
}
