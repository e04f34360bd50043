/*
 * Tracks the debug sessions that accept live edits and, while any are active in a project, feeds
 * PSI tree changes in that project's files to PsiSynchronizer extensions, which are flushed by a
 * pooled-thread alarm after a configurable delay. Debugger start and stop events keep a
 * per-project counter and an application-wide counter. The first start in a project adds a POM
 * model listener, and the AUTO policy also adds a lookup listener tied to a disposable that end
 * disposes when the project's counter reaches zero. Both schedule and the POM listener work under
 * SyncQueue's lock. They cancel any pending alarm, ask the synchronizers to schedule, and
 * re-request the alarm if something was scheduled or had been pending. In unit-test mode the queue
 * runs synchronously and isOperable always returns true.
 */
package com.jetbrains.liveEdit;

import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.pom.PomManager;
import com.intellij.pom.PomModelAspect;
import com.intellij.pom.event.PomModelEvent;
import com.intellij.pom.event.PomModelListener;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.pom.tree.events.TreeChange;
import com.intellij.pom.tree.events.TreeChangeEvent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.SmartList;
import com.intellij.util.containers.WeakList;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XDebuggerManagerListener;
import com.jetbrains.browserConnection.BrowserConnectionManager;
import com.jetbrains.liveEdit.highlighting.ElementHighlighter;
import com.jetbrains.liveEdit.rangeValue.RangeValueSynchronizer;
import com.jetbrains.liveEdit.rangeValue.RangeValueSynchronizerFactory;
import com.jetbrains.liveEdit.update.ApplicationUpdaterUtilKt;
import com.jetbrains.liveEdit.update.UpdateConfiguration;

import gnu.trove.THashSet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LiveEditManager implements StartupActivity, DumbAware {
  /**
   * Holds the disposable that owns the lookup listener added for the AUTO policy; isLiveOperable
   * treats its presence as live mode being on.
   */
  private static final Key<Disposable> LIVE_LISTENERS_DISPOSABLE_KEY = Key.create("liveEditEventListenerDisposable");
  /**
   * Per-project count of started debug processes; created on the first start in a project and
   * decremented by end.
   */
  private static final Key<AtomicInteger> ACTIVE_DEBUG_PROCESS_COUNT = Key.create("liveEditOperable");

  /**
   * Extension point searched by RangeValueSynchronizerFactory.find when a completion lookup opens
   * in a tracked project.
   */
  private static final ExtensionPointName<RangeValueSynchronizerFactory<RangeValueSynchronizer>> LOOKUP_SYNCHRONIZER_FACTORY_EP_NAME =
    ExtensionPointName.create("com.jetbrains.liveEdit.lookupSynchronizerFactory");

  /**
   * Returns the instance registered as an extension under POST_STARTUP_ACTIVITY.
   */
  public static LiveEditManager getInstance() {
    return POST_STARTUP_ACTIVITY.findExtension(LiveEditManager.class);
  }

  /**
   * Runs sync requests on a pooled thread; the application is its parent disposable.
   */
  private final Alarm alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, ApplicationManager.getApplication());
  private final SyncQueue syncQueue = new SyncQueue(alarm);

  /**
   * Files whose tree changes are dropped; the weak list does not keep them alive, and access is
   * guarded by synchronizing on the list itself.
   */
  private final List<VirtualFile> ignoredFiles = new WeakList<VirtualFile>();
  /**
   * Ensures the VFS listener is subscribed only once, by the first startTrackChanges call.
   */
  private final AtomicBoolean applicationWideListenersAdded = new AtomicBoolean();
  /**
   * Sum of started debug processes across all projects; zero makes every isOperable check fail
   * outside unit-test mode.
   */
  private volatile int applicationWideActiveDebugProcessCount;

  @NotNull
  public Alarm getAlarm() {
    return alarm;
  }

  private static class SyncQueue implements Runnable {
    private final Alarm alarm;
    /**
     * True from request until run or cancel; cancel uses it to tell whether a flush was
     * outstanding.
     */
    private boolean alarmRequested;

    final Object lock = new Object();
    /**
     * The files whose changes wait in the synchronizers, guarded by lock.
     */
    final Set<PsiElement> pendingElements = new THashSet<>();
    private final boolean isUnitTestMode;

    public SyncQueue(@NotNull Alarm alarm) {
      this.alarm = alarm;
      isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
    }

    /**
     * Sets the flag before an immediate run in unit-test mode, so run leaves it false again.
     */
    public void request() {
      alarmRequested = true;
      if (isUnitTestMode) {
        run();
      }
      else {
        alarm.addRequest(this, LiveEditOptions.getInstance().getAutoDelay());
      }
    }

    /**
     * Returns whether a request was pending, so callers that cancel in order to reschedule can
     * re-request and not lose the pending flush.
     */
    public boolean cancel() {
      if (!alarmRequested) {
        return false;
      }

      alarm.cancelRequest(this);
      alarmRequested = false;
      return true;
    }

    @Override
    public void run() {
      List<Runnable> tasks = null;
      synchronized (lock) {
        // you won't believe but we can run despite of cancel() issued before
        alarmRequested = false;
        // Clearing here means runImmediately must copy the set before flushing.
        pendingElements.clear();

        // A synchronizer returns null when it has nothing to flush; the list is only allocated
        // once a task appears.
        for (PsiSynchronizer synchronizer : PsiSynchronizer.EP_NAME.getExtensions()) {
          Runnable task = synchronizer.flushSyncTask();
          if (task != null) {
            if (tasks == null) {
              tasks = new SmartList<Runnable>();
            }
            tasks.add(task);
          }
        }
      }

      // When the alarm fires, the tasks run after the lock is released; flush calls run while
      // holding the lock, so there they run under it.
      if (tasks != null) {
        for (Runnable task : tasks) {
          task.run();
        }
      }
    }
  }

  @Override
  public void runActivity(@NotNull Project project) {
    // The default project never gets live-edit tracking.
    if (project.isDefault()) {
      return;
    }

    // The connection is owned by the project and ends when it is disposed.
    project.getMessageBus().connect(project).subscribe(XDebuggerManager.TOPIC, new XDebuggerManagerListener() {
      @Override
      public void processStarted(@NotNull XDebugProcess debugProcess) {
        final UpdatePolicy updatePolicy = ApplicationInspector.getInstance().getUpdatePolicy(debugProcess, false);
        if (updatePolicy != UpdatePolicy.DISABLED) {
          start(debugProcess.getSession().getProject(), updatePolicy);
        }
      }

      @Override
      public void processStopped(@NotNull XDebugProcess debugProcess) {
        // Skips stop events when no start has been counted anywhere, so the application-wide
        // counter does not go negative.
        if (applicationWideActiveDebugProcessCount > 0) {
          end(debugProcess.getSession().getProject(), debugProcess);
        }
      }
    });

    if (LiveEditOptions.getInstance().isElementHighlighting()) {
      ElementHighlighter.getInstance().setEnabled(true);
    }
  }

  /**
   * Starts with the policy from the live-edit options instead of one derived from a debug process.
   */
  void start(@NotNull Project project) {
    start(project, LiveEditOptions.getInstance().getUpdatePolicy());
  }

  /**
   * A null process skips the DISABLED check in the two-argument end.
   */
  void end(@NotNull Project project) {
    end(project, null);
  }

  private void start(@NotNull Project project, @NotNull final UpdatePolicy updatePolicy) {
    applicationWideActiveDebugProcessCount++;
    // startTrackChanges returns the project's counter, which is incremented only after the
    // listeners are in place.
    startTrackChanges(project, updatePolicy).incrementAndGet();
  }

  private void end(@NotNull Project project, @Nullable XDebugProcess debugProcess) {
    final AtomicInteger activeDebugProcessCount = ACTIVE_DEBUG_PROCESS_COUNT.get(project);
    // Returns if the project was never started, or if the process's policy reads DISABLED,
    // mirroring processStarted, which does not call start for DISABLED.
    if (activeDebugProcessCount == null ||
        (debugProcess != null && ApplicationInspector.getInstance().getUpdatePolicy(debugProcess, true) == UpdatePolicy.DISABLED)) {
      return;
    }

    applicationWideActiveDebugProcessCount--;
    // Only the last process of the project removes the lookup listener; the POM listener stays but
    // is gated by isOperable(project).
    if (activeDebugProcessCount.decrementAndGet() == 0) {
      Disposable disposable = LIVE_LISTENERS_DISPOSABLE_KEY.get(project);
      if (disposable != null) {
        LIVE_LISTENERS_DISPOSABLE_KEY.set(project, null);
        Disposer.dispose(disposable);
      }
    }
  }

  @NotNull
  private AtomicInteger startTrackChanges(@NotNull Project project, @NotNull UpdatePolicy updatePolicy) {
    if (applicationWideListenersAdded.compareAndSet(false, true)) {
      // This connection has no parent disposable, so the listener stays for the application's
      // lifetime.
      ApplicationManager.getApplication().getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new LiveEditBulkFileListener(this));
    }
    AtomicInteger activeDebugProcessCount = ACTIVE_DEBUG_PROCESS_COUNT.get(project);
    if (activeDebugProcessCount == null) {
      activeDebugProcessCount = new AtomicInteger();
      ACTIVE_DEBUG_PROCESS_COUNT.set(project, activeDebugProcessCount);
      // The listener is registered with the project as its parent disposable, so it is removed
      // when the project closes.
      PomManager.getModel(project).addModelListener(new MyPomModelListener(project), project);
    }

    // The disposable is also registered under the project, so it is released on project close even
    // if end never brings the counter to zero.
    if (updatePolicy == UpdatePolicy.AUTO && !LIVE_LISTENERS_DISPOSABLE_KEY.isIn(project)) {
      Disposable disposable = Disposer.newDisposable();
      LIVE_LISTENERS_DISPOSABLE_KEY.set(project, disposable);
      Disposer.register(project, disposable);
      LookupManager.getInstance(project).addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(@NotNull PropertyChangeEvent event) {
          // Only reacts to a lookup being opened; a null new value means the active lookup went
          // away.
          if (!"activeLookup".equals(event.getPropertyName())) {
            return;
          }
          Lookup lookup = (Lookup)event.getNewValue();
          if (lookup == null) {
            return;
          }
          PsiElement psiElement = lookup.getPsiElement();
          if (psiElement == null) {
            return;
          }
          PsiFile file = lookup.getPsiFile();
          if (!file.isPhysical()) {
            return;
          }
          // A synchronizer is looked up for the element and file, and a listener is attached only
          // if one is found.
          RangeValueSynchronizer synchronizer = RangeValueSynchronizerFactory.find(psiElement, file, LOOKUP_SYNCHRONIZER_FACTORY_EP_NAME);
          if (synchronizer != null) {
            lookup.addLookupListener(new LiveLookupListener(lookup, synchronizer));
          }
        }
      }, disposable);
    }
    return activeDebugProcessCount;
  }

  public boolean isOperable() {
    // Application-wide check; true in unit-test mode even with no debug process.
    return applicationWideActiveDebugProcessCount > 0 || ApplicationManager.getApplication().isUnitTestMode();
  }

  public boolean isOperable(@NotNull Project project) {
    // Cheap shortcut before reading the project's own counter.
    if (applicationWideActiveDebugProcessCount == 0) {
      return false;
    }

    AtomicInteger count = ACTIVE_DEBUG_PROCESS_COUNT.get(project);
    return count != null && count.get() > 0;
  }

  public boolean isLiveOperable(@NotNull Project project) {
    return LIVE_LISTENERS_DISPOSABLE_KEY.isIn(project);
  }

  public boolean isOperableForBrowser(@NotNull Project project) {
    // Parsed as (isOperable(project) and hasConnections()) or unit-test mode.
    return isOperable(project) && BrowserConnectionManager.getInstance().hasConnections() || ApplicationManager.getApplication().isUnitTestMode();
  }

  /**
   * Adds at most one entry per file; removing a file that is not present changes nothing.
   */
  public void ignoreFile(@NotNull VirtualFile file, boolean ignore) {
    synchronized (ignoredFiles) {
      if (!ignore) {
        ignoredFiles.remove(file);
      }
      else if (!ignoredFiles.contains(file)) {
        ignoredFiles.add(file);
      }
    }
  }

  /**
   * Same cancel, schedule and re-request pattern as the POM listener, but per whole file; invalid
   * files are skipped.
   */
  void schedule(@NotNull Collection<PsiFile> psiFiles) {
    synchronized (syncQueue.lock) {
      boolean isSyncTaskScheduled = syncQueue.cancel();
      boolean isNeedReschedule = false;
      for (PsiFile file : psiFiles) {
        if (!file.isValid()) {
          continue;
        }

        // Assumes the synchronizer for every passed file type exists and is a
        // FileBasedSynchronizer.
        FileBasedSynchronizer synchronizer = (FileBasedSynchronizer)PsiSynchronizer.get(file.getFileType());
        assert synchronizer != null;
        if (synchronizer.scheduleFile(file)) {
          isNeedReschedule = true;
        }
      }

      if (isNeedReschedule || isSyncTaskScheduled) {
        syncQueue.request();
      }
    }
  }

  /**
   * Does nothing unless an alarm request was pending; otherwise it runs the queue now on the
   * calling thread.
   */
  public void flush() {
    synchronized (syncQueue.lock) {
      if (syncQueue.cancel()) {
        syncQueue.run();
      }
    }
  }

  /**
   * Pushes the pending changes now and returns the elements they came from.
   */
  @NotNull
  public Set<PsiElement> runImmediately() {
    synchronized (syncQueue.lock) {
      // Copied before flush, because run clears pendingElements.
      Set<PsiElement> elements = new THashSet<>(syncQueue.pendingElements);
      flush();
      return elements;
    }
  }

  /**
   * The update configurations of the project's debug processes that take live edits.
   */
  @NotNull
  public static Stream<UpdateConfiguration> getActiveConfigurations(@NotNull Project project) {
    // Keeps debug processes that have an update configuration whose policy is not DISABLED.
    return XDebuggerManager.getInstance(project).getDebugProcesses(XDebugProcess.class).stream()
      .map(ApplicationUpdaterUtilKt::getUpdateConfiguration)
      .filter(configuration -> configuration != null && configuration.getPolicy() != UpdatePolicy.DISABLED);
  }

  private class MyPomModelListener implements PomModelListener {
    private final Project project;

    private MyPomModelListener(@NotNull Project project) {
      this.project = project;
    }

    @Override
    public void modelChanged(PomModelEvent event) {
      // Handles only the first TreeAspect in the event.
      for (PomModelAspect aspect : event.getChangedAspects()) {
        if (aspect instanceof TreeAspect) {
          update((TreeChangeEvent)event.getChangeSet(aspect));
          break;
        }
      }
    }

    @Override
    public boolean isAspectChangeInteresting(PomModelAspect aspect) {
      // Filters events out while the project has no started debug process.
      return LiveEditManager.this.isOperable(project) && aspect instanceof TreeAspect;
    }

    private void update(final TreeChangeEvent event) {
      PsiFile root = (PsiFile)event.getRootElement().getPsi();
      if (root == null || !root.isPhysical()) {
        return;
      }
      VirtualFile file = root.getViewProvider().getVirtualFile();
      // In-memory light files are not synchronized.
      if (file instanceof LightVirtualFile) {
        return;
      }

      synchronized (ignoredFiles) {
        if (ignoredFiles.contains(file)) {
          return;
        }
      }

      final FileType fileType = file.getFileType();
      if (ProjectUtil.isProjectOrWorkspaceFile(file, fileType)) {
        return;
      }

      FileType psiFileType = root.getFileType();
      // A root whose PSI file type differs from its virtual file's type is skipped, except when
      // the PSI type is JSPX.
      if (psiFileType != StdFileTypes.JSPX && fileType != psiFileType) {
        return;
      }

      final PsiSynchronizer synchronizer = PsiSynchronizer.get(psiFileType);
      if (synchronizer == null) {
        return;
      }

      synchronized (syncQueue.lock) {
        boolean isSyncTaskScheduled = syncQueue.cancel();
        boolean isNeedReschedule = false;
        // Each affected child of each changed element is offered to the synchronizer with its
        // change type, its PSI, the changed parent and the root file.
        for (final ASTNode changedElement : event.getChangedElements()) {
          final TreeChange changesByElement = event.getChangesByElement(changedElement);
          PsiElement parent = changedElement.getPsi();
          if (parent == null) {
            continue;
          }

          for (ASTNode treeElement : changesByElement.getAffectedChildren()) {
            if (synchronizer.schedule(changesByElement.getChangeByChild(treeElement).getChangeType(), treeElement.getPsi(), parent, root)) {
              isNeedReschedule = true;
              // The root file is recorded so runImmediately can report which files its flush came
              // from.
              syncQueue.pendingElements.add(root);
            }
          }
        }

        // Re-requesting when only a cancelled request existed restarts the delay without dropping
        // that request.
        if (isNeedReschedule || isSyncTaskScheduled) {
          syncQueue.request();
        }
      }
    }
  }
}
