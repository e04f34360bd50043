/*
 * Live-updates CSS in the running application: the base class groups changed, still valid files by
 * project and calls sync once per project, which schedules a CSS update with the application
 * inspector, passing itself, while reload reloads the pages that contain the file.
 */
package com.jetbrains.liveEdit;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.css.CssFileType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CssSynchronizer extends InSingleFileBasedSynchronizer {
  @Override
  public boolean canHandle(@NotNull FileType fileType) {
    // An identity check, so only the single CSS file type instance matches.
    return fileType == CssFileType.INSTANCE;
  }

  @Override
  protected void sync(@NotNull Project project, @NotNull List<VirtualFile> files) {
    ApplicationInspector.getInstance().scheduleUpdateCss(project, files, this);
  }

  @Override
  public void reload(@NotNull VirtualFile file, @NotNull Project project) {
    ApplicationInspector.getInstance().reloadPagesContainingCss(project, file);
  }
}
