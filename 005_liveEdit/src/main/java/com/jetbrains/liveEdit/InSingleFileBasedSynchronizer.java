package com.jetbrains.liveEdit;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A synchronizer whose files are updated in the application each on its own: the changed files of each project go
 * to the application inspector.
 */
public abstract class InSingleFileBasedSynchronizer extends FileBasedSynchronizer {
  public boolean canHandle(@NotNull FileType fileType, @NotNull Project project) {
    return canHandle(fileType);
  }

  @Override
  protected void sync(@NotNull List<PsiFile> files) {
    for (Project project : filesToProjects(files)) {
      List<VirtualFile> virtualFiles = new SmartList<>();
      for (PsiFile file : files) {
        // Files invalidated since they were scheduled are dropped. Each project gets only its own
        // files.
        if (file.isValid() && file.getProject() == project) {
          virtualFiles.add(file.getVirtualFile());
        }
      }
      // Called even when every file of the project was dropped, with an empty list.
      sync(project, virtualFiles);
    }
  }

  protected abstract void sync(@NotNull Project project, @NotNull List<VirtualFile> files);
}
