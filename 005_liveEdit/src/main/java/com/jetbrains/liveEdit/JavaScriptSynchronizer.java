/*
 * Live-updates JavaScript in the running application: the base class groups changed, still valid
 * files by project and calls sync once per project, which schedules a script update with the
 * application inspector, passing itself, while reload reloads the pages that contain the script.
 */
package com.jetbrains.liveEdit;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptSynchronizer extends InSingleFileBasedSynchronizer {
  @Override
  public boolean canHandle(@NotNull FileType fileType) {
    // Accepts any file type in the set of JavaScript dialects, not one single type.
    return DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType);
  }

  @Override
  protected void sync(@NotNull Project project, @NotNull List<VirtualFile> files) {
    ApplicationInspector.getInstance().scheduleUpdateScrips(project, files, this);
  }

  @Override
  public void reload(@NotNull VirtualFile file, @NotNull Project project) {
    ApplicationInspector.getInstance().reloadPagesContainingScript(project, file);
  }
}
