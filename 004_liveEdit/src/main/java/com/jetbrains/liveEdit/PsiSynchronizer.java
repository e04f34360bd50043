package com.jetbrains.liveEdit;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Carries the PSI changes of one kind of file to the running application. Changes are scheduled as the tree-change
 * events arrive (change types 0 added, 1 removed, 2 replaced, 3 contents changed) and flushed together later.
 */
public abstract class PsiSynchronizer {
  public static final ExtensionPointName<PsiSynchronizer> EP_NAME = ExtensionPointName.create("com.jetbrains.liveEdit.psiSynchronizer");

  /**
   * The first registered synchronizer that handles the file type, or null.
   */
  @Nullable
  public static PsiSynchronizer get(@NotNull FileType fileType) {
    // Registration order decides which synchronizer wins when two handle the same type.
    for (PsiSynchronizer synchronizer : EP_NAME.getExtensions()) {
      if (synchronizer.canHandle(fileType)) {
        return synchronizer;
      }
    }
    // Null lets a caller fall back, as the file listener does to compiling.
    return null;
  }

  public abstract boolean canHandle(@NotNull FileType fileType);

  /**
   * Returns true when the change was queued and a flush is needed.
   */
  public abstract boolean schedule(int changeType, @NotNull PsiElement child, @NotNull PsiElement parent, @NotNull PsiFile file);

  /**
   * Takes the queued changes; the returned task pushes them, or null when nothing is queued.
   */
  @Nullable
  public abstract Runnable flushSyncTask();

  /**
   * The file changed on disk: the pages of the project are reloaded.
   */
  public void reload(@NotNull VirtualFile file, @NotNull Project project) {
    // Subclasses that can update without a page reload override this, as the CSS and script
    // synchronizers do.
    PageReloader.reloadBelongsTo(file, project, false);
  }
}
