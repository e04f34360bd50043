package com.jetbrains.liveEdit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.VFileEvent;
import com.intellij.util.SmartList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A file changed outside the editor (found by a refresh, not written by a save), in a project with a live debug
 * process, goes to its synchronizer's reload.
 * With the compile option on, a file that no synchronizer handles goes to the file watchers, whose output then
 * changes on disk and comes back here.
 */
final class LiveEditBulkFileListener implements BulkFileListener {
  private final LiveEditManager manager;

  LiveEditBulkFileListener(@NotNull LiveEditManager manager) {
    this.manager = manager;
  }

  @Override
  public void after(@NotNull List<VFileEvent> events) {
    List<VirtualFile> filesToCompile = new SmartList<>();
    for (VFileEvent event : events) {
      // A save from the editor is not a refresh, so it never reaches a reload here.
      if (!event.isFromRefresh()) {
        continue;
      }
      VirtualFile file = event.getFile();
      Project project = ProjectUtil.guessProjectForContentFile(file);
      // Files in no project, or in a project without a live debug process, are left alone.
      if (project == null || !manager.isOperable(project)) {
        continue;
      }

      PsiSynchronizer synchronizer = PsiSynchronizer.get(file.getFileType());
      if (synchronizer != null) {
        synchronizer.reload(file, project);
      }
      else if (LiveEditOptions.getInstance().isUpdateFilesToCompile()) {
        filesToCompile.add(file);
      }
    }

    // Files are batched, so the watchers run once per event list, and not at all when none
    // qualify.
    if (!filesToCompile.isEmpty()) {
      new FileWatcherCompilerTaskInvoker().process(filesToCompile);
    }
  }
}
