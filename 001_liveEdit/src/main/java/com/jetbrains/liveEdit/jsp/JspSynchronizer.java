/*
 * Repackages edited JSP or JSPX files into their build artifacts and then reloads the project's
 * pages. sync defers its work to the UI thread, saves documents, and groups the valid files by
 * project. For each project it keeps only the files belonging to an artifact with an output path
 * and packages them. Once packaging completes, it schedules a delayed page reload.
 */
package com.jetbrains.liveEdit.jsp;

import com.intellij.concurrency.JobScheduler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.packaging.artifacts.Artifact;
import com.intellij.packaging.artifacts.ArtifactManager;
import com.intellij.packaging.impl.artifacts.ArtifactBySourceFileFinder;
import com.intellij.packaging.impl.ui.actions.PackageFileWorker;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.jetbrains.liveEdit.ApplicationInspector;
import com.jetbrains.liveEdit.FileBasedSynchronizer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class JspSynchronizer extends FileBasedSynchronizer {
  @Override
  public boolean canHandle(@NotNull final FileType fileType) {
    // Matching uses the file type's default extension, not the file's own name.
    return fileType.getDefaultExtension().equals("jsp") || fileType.getDefaultExtension().equals("jspx");
  }

  @Override
  protected void sync(@NotNull List<PsiFile> files) {
    ApplicationManager.getApplication().invokeLater(() -> {
      // Documents are saved first so that packaging copies current content.
      FileDocumentManager.getInstance().saveAllDocuments();

      MostlySingularMultiMap<Project, VirtualFile> projectToFiles = new MostlySingularMultiMap<Project, VirtualFile>();
      for (PsiFile file : files) {
        // Invalid PSI files and files without a VirtualFile (for example in-memory ones) are
        // dropped here.
        final VirtualFile virtualFile = file.isValid() ? file.getVirtualFile() : null;
        if (virtualFile != null) {
          projectToFiles.add(file.getProject(), virtualFile);
        }
      }

      if (projectToFiles.isEmpty()) {
        return;
      }

      for (Project project : projectToFiles.keySet()) {
        final List<VirtualFile> result = new SmartList<VirtualFile>();
        projectToFiles.processForKey(project, file -> {
          // Returning true keeps iteration going, so a null entry is skipped instead of stopping
          // the loop.
          if (file == null) {
            return true;
          }

          // A file qualifies when at least one of its artifacts has a non-empty output path. The
          // break stops the file from being added once per such artifact.
          for (Artifact artifact : ArtifactBySourceFileFinder.getInstance(project).findArtifacts(file)) {
            if (!StringUtil.isEmpty(artifact.getOutputPath())) {
              result.add(file);
              break;
            }
          }
          return true;
        });

        if (!result.isEmpty()) {
          // Each project's files are packaged against all of that project's artifacts. Projects
          // whose files have no artifact with an output path are left alone.
          PackageFileWorker.startPackagingFiles(project, result, ArtifactManager.getInstance(project).getArtifacts(), false).doWhenDone(() -> {
            // once packaging is done, reload the pages after a delay
            JobScheduler.getScheduler().schedule(() -> ApplicationInspector.getInstance().reloadPages(project), 2, TimeUnit.SECONDS);
          });
        }
      }
    });
  }
}
