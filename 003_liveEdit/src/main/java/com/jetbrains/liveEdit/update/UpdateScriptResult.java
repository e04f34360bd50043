/*
 * Holds the outcome of a live script update for one file: the file, the change status and an
 * optional explanation, all set once in the constructor.
 */
package com.jetbrains.liveEdit.update;

import org.jetbrains.wip.liveEdit.ScriptLiveChangeResult;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class UpdateScriptResult {
  public final VirtualFile file;
  public final ScriptLiveChangeResult.ChangeStatus status;
  /**
   * May be null.
   */
  @Nullable public final String statusExplanation;

  /**
   * The annotations require a file and status, but nothing here checks for null.
   */
  UpdateScriptResult(@NotNull final VirtualFile file, @NotNull final ScriptLiveChangeResult.ChangeStatus status, @Nullable final String statusExplanation) {
    this.file = file;
    this.status = status;
    this.statusExplanation = statusExplanation;
  }
}
