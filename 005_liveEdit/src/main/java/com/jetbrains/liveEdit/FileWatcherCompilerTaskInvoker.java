/*
 * For each changed file, guesses its project and runs the file-watcher tasks for it. Files without
 * a project are skipped, and it always returns true.
 */
package com.jetbrains.liveEdit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.FwTaskRunner;
import com.intellij.util.Processor;

import java.util.List;

final class FileWatcherCompilerTaskInvoker implements Processor<List<VirtualFile>> {
  @Override
  public boolean process(List<VirtualFile> files) {
    for (VirtualFile file : files) {
      Project project = ProjectUtil.guessProjectForContentFile(file);
      if (project != null) {
        FwTaskRunner.tryFindTasksAndRun(project, file);
      }
    }
    return true;
  }
}
