// Stand-in for the IDE platform's file system events.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile

class VFileEvent(val file: VirtualFile)

interface BulkFileListener {
  fun after(events: List<VFileEvent>) {}
}
