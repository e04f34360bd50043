/*
 * Tracks changed PSI elements of edited files and turns them into deferred syncs. There is a
 * pending set and a weakly held set of elements that had parse errors. schedule and scheduleFile
 * route each change into one set or the other. flushSyncTask snapshots and clears the pending set;
 * its Runnable resolves files under a read action, drops any file holding an erroneous element,
 * and passes the rest to the subclass's sync. Readers taking a file's text directly purge that
 * file's pending elements, and files with recorded errors are refused. The monitor of the elements
 * set guards both sets.
 */
package com.jetbrains.liveEdit;

import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.WeakHashMap;
import com.intellij.util.text.ImmutableText;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FileBasedSynchronizer extends PsiSynchronizer {
  protected static final Logger LOG = Logger.getInstance(FileBasedSynchronizer.class);

  /**
   * Changed elements awaiting the next flush; its monitor also guards incorrectElements.
   */
  private final Set<PsiElement> elements = new THashSet<PsiElement>();
  /**
   * Weak keys let discarded elements drop out on their own; stale entries are also pruned lazily
   * by containsErrors and getIncorrectFiles.
   */
  private final Set<PsiElement> incorrectElements = Collections.newSetFromMap(new WeakHashMap<PsiElement, Boolean>());

  /**
   * Collects each live project once, in order of first appearance; invalid files and disposed
   * projects are skipped.
   */
  @NotNull
  protected static List<Project> filesToProjects(@NotNull List<PsiFile> files) {
    List<Project> projects = new SmartList<Project>();
    for (PsiFile file : files) {
      Project project = file.isValid() ? file.getProject() : null;
      if (project != null && !project.isDisposed() && !projects.contains(project)) {
        projects.add(project);
      }
    }
    return projects;
  }

  /**
   * Returns null if the file still has a recorded error element. Otherwise it purges pending
   * elements for this file, since its text is taken now, and returns that text; read access is
   * required.
   */
  @Nullable
  public CharSequence getFileTextIfValidAndRemoveRelatedPendingElements(@NotNull PsiFile psiFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    synchronized (elements) {
      if (containsErrors(psiFile)) {
        return null;
      }

      if (!elements.isEmpty()) {
        for (Iterator<PsiElement> iterator = elements.iterator(); iterator.hasNext(); ) {
          PsiElement element = iterator.next();
          // Only valid elements of other files stay pending; invalid elements are dropped as well.
          if (element.isValid() && element.getContainingFile() != psiFile) {
            continue;
          }
          iterator.remove();
        }
      }
    }
    // Runs outside the lock; only the set updates need it.
    return getChars(psiFile);
  }

  /**
   * Returns the contents with the document's line separator, for example "a\nb" becomes "a\r\nb"
   * when the separator is "\r\n"; results that are not ImmutableText are turned into a String.
   */
  @NotNull
  public static CharSequence getChars(@NotNull PsiFile psiFile) {
    FileViewProvider viewProvider = psiFile.getViewProvider();
    Document document = viewProvider.getDocument();
    LOG.assertTrue(document != null);
    String lineSeparator;
    try {
      lineSeparator = FileDocumentManagerImpl.getLineSeparator(document, viewProvider.getVirtualFile());
    }
    catch (Exception e) {
      LOG.warn(e);
      // With "\n" the contents come back unconverted.
      lineSeparator = "\n";
    }

    CharSequence value = viewProvider.getContents();
    if (lineSeparator.equals("\n")) {
      return value instanceof ImmutableText ? value : value.toString();
    }
    CharSequence result = StringUtilRt.convertLineSeparators(value, lineSeparator);
    // The same object back means nothing changed, so it is handled like the "\n" case.
    return result == value && !(value instanceof ImmutableText) ? result.toString() : result;
  }

  /**
   * Created on first request and reused afterwards.
   */
  private Condition<List<PsiFile>> isPsiFileModifiedOrContainsError;

  @NotNull
  protected Condition<List<PsiFile>> getIsPsiFileModifiedOrContainsErrorCondition() {
    if (isPsiFileModifiedOrContainsError == null) {
      isPsiFileModifiedOrContainsError = new Condition<List<PsiFile>>() {
        @Override
        public boolean value(List<PsiFile> files) {
          synchronized (elements) {
            for (PsiFile file : files) {
              if (containsErrors(file)) {
                return false;
              }
            }
            for (Iterator<PsiElement> iterator = elements.iterator(); iterator.hasNext(); ) {
              PsiElement element = iterator.next();
              if (element.isValid() && !files.contains(element.getContainingFile())) {
                continue;
              }
              iterator.remove();
            }
            return true;
          }
        }
      };
    }
    return isPsiFileModifiedOrContainsError;
  }

  /**
   * Callers hold the lock on elements. Only an element that is still valid, still erroneous and in
   * this file counts.
   */
  private boolean containsErrors(@NotNull PsiFile psiFile) {
    if (incorrectElements.isEmpty()) {
      return false;
    }

    // stale entries (invalid or no longer erroneous) are dropped while searching
    for (Iterator<PsiElement> iterator = incorrectElements.iterator(); iterator.hasNext(); ) {
      PsiElement element = iterator.next();
      if (element.isValid() && PsiTreeUtil.hasErrorElements(element)) {
        if (element.getContainingFile() == psiFile) {
          return true;
        }
      }
      else {
        iterator.remove();
      }
    }
    return false;
  }

  @NotNull
  public List<VirtualFile> getIncorrectFiles() {
    synchronized (elements) {
      // A cheap check that skips the read action when nothing is recorded.
      if (incorrectElements.isEmpty()) {
        return Collections.emptyList();
      }
    }

    List<VirtualFile> files = null;
    // PSI validity and error checks need read access.
    AccessToken accessToken = ReadAction.start();
    try {
      synchronized (elements) {
        for (Iterator<PsiElement> iterator = incorrectElements.iterator(); iterator.hasNext(); ) {
          PsiElement element = iterator.next();
          if (element.isValid() && PsiTreeUtil.hasErrorElements(element)) {
            VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
            // The list is created on the first hit, so no duplicate check is needed then.
            if (files == null) {
              files = new SmartList<VirtualFile>();
            }
            else if (files.contains(virtualFile)) {
              continue;
            }

            files.add(virtualFile);
          }
          else {
            iterator.remove();
          }
        }
      }
    }
    finally {
      accessToken.finish();
    }

    if (files == null) {
      files = Collections.emptyList();
    }
    return files;
  }

  /**
   * Returns false and records the file if it has errors; it also returns false when the file
   * already holds a recorded error. Otherwise the file is queued and it returns true.
   */
  public boolean scheduleFile(@NotNull PsiFile file) {
    synchronized (elements) {
      if (containsErrors(file)) {
        return false;
      }
    }

    if (PsiTreeUtil.hasErrorElements(file)) {
      synchronized (elements) {
        incorrectElements.add(file);
      }
      return false;
    }
    else {
      synchronized (elements) {
        elements.add(file);
      }
      return true;
    }
  }

  @Override
  public boolean schedule(int changeType, @NotNull PsiElement child, @NotNull PsiElement parent, @NotNull PsiFile file) {
    // For change type 3 the child is the affected element; every other type uses the parent.
    PsiElement affectedElement = changeType == 3 ? child : parent;
    // A whole file is always queued even with errors, and getPsiFiles filters it later; an
    // erroneous sub-element moves from pending to incorrect.
    if(affectedElement instanceof PsiFile || !PsiTreeUtil.hasErrorElements(affectedElement)) {
      synchronized (elements) {
        incorrectElements.remove(affectedElement);
        elements.add(affectedElement);
      }
      return true;
    }
    synchronized (elements) {
      elements.remove(affectedElement);
      incorrectElements.add(affectedElement);
    }
    return false;
  }

  @Nullable
  @Override
  public Runnable flushSyncTask() {
    final PsiElement[] psiElements;
    synchronized (elements) {
      if (elements.isEmpty()) {
        return null;
      }
      // Snapshot and clear under the lock, so elements scheduled afterwards wait for the next
      // flush.
      psiElements = elements.toArray(new PsiElement[elements.size()]);
      elements.clear();
    }

    return new Runnable() {
      @Override
      public void run() {
        List<PsiFile> files;
        AccessToken token = ReadAction.start();
        try {
          // sync runs after the read action has finished.
          files = getPsiFiles(psiElements);
        }
        finally {
          token.finish();
        }
        if (files != null) {
          sync(files);
        }
      }
    };
  }

  protected abstract void sync(@NotNull List<PsiFile> files);

  @Nullable
  private static List<PsiFile> getPsiFiles(@NotNull PsiElement[] elements) {
    List<PsiFile> files = null;
    List<PsiFile> blackListedFiles = null;
    for (PsiElement element : elements) {
      if (element.isValid()) {
        PsiFile psiFile = element.getContainingFile();
        if (PsiTreeUtil.hasErrorElements(element)) {
          if (files != null) {
            files.remove(psiFile);
          }
          if (blackListedFiles == null) {
            blackListedFiles = new SmartList<PsiFile>();
          }
          blackListedFiles.add(psiFile);
        }
        else if (blackListedFiles == null || !blackListedFiles.contains(psiFile)) {
          if (files == null) {
            files = new SmartList<PsiFile>(psiFile);
          }
          else if (!files.contains(psiFile)) {
            files.add(psiFile);
          }
        }
      }
    }
    return files;
  }
}
