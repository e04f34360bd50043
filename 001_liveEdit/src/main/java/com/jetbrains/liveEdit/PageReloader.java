/*
 * Saves all open documents, optionally deploys files through a Deployer, and then runs a follow-up
 * action, typically reloading pages through ApplicationInspector. The public entry points either
 * return this work as a Runnable or schedule it on the event dispatch thread. In every path saving
 * comes first and deployment second. The callback runs only after deployment succeeds, or straight
 * away when no Deployer is available.
 */
package com.jetbrains.liveEdit;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.AppUIUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PageReloader {
  @NotNull
  public static Runnable createReloadBelongsToProject(@NotNull PsiElement element, boolean showBalloon) {
    // A null selector makes domTask reload every page of the project instead of only the pages
    // matching a selector.
    return createReloadBelongsToProject(element, null, showBalloon);
  }

  @NotNull
  public static Runnable createReloadBelongsToProject(@NotNull PsiElement element, @Nullable String onlyWithUpdateSelector, boolean showBalloon) {
    Project project = element.getProject();
    // The returned Runnable is not scheduled here; the caller decides on which thread it runs.
    return createSaveTask(element.getContainingFile().getViewProvider().getVirtualFile(), project, domTask(project, onlyWithUpdateSelector),
            showBalloon);
  }

  /**
   * Unlike the VirtualFile overload, this path never shows a balloon and deploys each PsiFile
   * separately.
   */
  public static void save(List<PsiFile> files, Condition<List<PsiFile>> selectFiles, Runnable callback) {
    saveFiles(files, callback, false, selectFiles);
  }

  private static Runnable domTask(@NotNull final Project project, @Nullable final String onlyWithUpdateSelector) {
    return () -> {
      ApplicationInspector manager = ApplicationInspector.getInstance();
      if (onlyWithUpdateSelector == null) {
        manager.reloadPages(project);
      }
      else {
        manager.reloadPagesContainingElement(project, onlyWithUpdateSelector);
      }
    };
  }

  public static void reloadBelongsTo(@NotNull final VirtualFile file,
                                     @NotNull final Project project,
                                     final boolean showBalloon) {
    save(file, project, domTask(project, null), showBalloon);
  }

  public static void save(@NotNull VirtualFile file,
                          @NotNull Project project,
                          @NotNull Runnable callback,
                          boolean showBalloon) {
    // The whole save-and-deploy sequence is deferred to the event dispatch thread, because
    // saveAllDocuments touches documents.
    AppUIUtil.invokeOnEdt(createSaveTask(file, project, callback, showBalloon));
  }

  @NotNull
  private static Runnable createSaveTask(@NotNull VirtualFile file, @NotNull Project project, @NotNull Runnable callback,
                                         boolean showBalloon) {
    return () -> {
      // The task may run after the project was closed, so it becomes a no-op then and the callback
      // never fires.
      if (project.isDisposed()) {
        return;
      }
      // Saving before deploying ensures the deployer and the reloaded pages see the current editor
      // contents instead of stale disk contents.
      FileDocumentManager.getInstance().saveAllDocuments();
      Deployer deployer = Deployer.getInstance();
      if (deployer == null) {
        callback.run();
      }
      else {
        // The callback is attached only through onSuccess, so a failed deployment leaves the pages
        // unreloaded.
        deployer.deploy(file, project, showBalloon)
          .onSuccess(it -> callback.run());
      }
    };
  }

  private static void saveFiles(final List<PsiFile> files, final Runnable callback, boolean showBalloon,
                                final Condition<List<PsiFile>> selectFiles) {
    AppUIUtil.invokeOnEdt(() -> {
      // When the filter rejects the list, nothing is saved or deployed and the callback is
      // skipped.
      if (!selectFiles.value(files)) {
        return;
      }

      FileDocumentManager.getInstance().saveAllDocuments();

      final Deployer deployer = Deployer.getInstance();
      if (deployer == null) {
        callback.run();
        return;
      }

      // The callback completes after files.size() done signals. For three files where one is
      // invalid, that file signals at once and two successful deploys supply the rest; a failed
      // deploy withholds its signal, so the callback never runs.
      ActionCallback actionCallback = new ActionCallback(files.size());
      actionCallback.doWhenDone(callback);

      final Runnable onUpdateFinished = actionCallback.createSetDoneRunnable();

      for (final PsiFile file : files) {
        if (file.isValid() && !file.getProject().isDisposed()) {
          deployer.deploy(file, showBalloon).onSuccess(it -> onUpdateFinished.run());
        }
        else {
          // Skipped files still count as finished, so the counter can reach its target.
          actionCallback.setDone();
        }
      }
    });
  }
}
