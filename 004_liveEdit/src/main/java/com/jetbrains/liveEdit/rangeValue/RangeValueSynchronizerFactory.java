package com.jetbrains.liveEdit.rangeValue;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the synchronizer for an element; factories are registered under an extension point.
 */
public abstract class RangeValueSynchronizerFactory<T extends RangeValueSynchronizer> {
  /**
   * A synchronizer for the element, or null when this factory does not handle it.
   */
  @Nullable
  public abstract T create(@NotNull PsiElement element, @NotNull PsiFile file);

  /**
   * The synchronizer of the first registered factory that handles the element.
   */
  @Nullable
  public static <T extends RangeValueSynchronizer> T find(@NotNull PsiElement element,
                                                          @NotNull PsiFile file,
                                                          @NotNull ExtensionPointName<RangeValueSynchronizerFactory<T>> epName) {
    // Stops at the first non-null result. Later factories are never asked, so registration order
    // picks the winner.
    for (RangeValueSynchronizerFactory<T> factory : epName.getExtensions()) {
      T synchronizer = factory.create(element, file);
      if (synchronizer != null) {
        return synchronizer;
      }
    }
    // Null when no registered factory handles the element.
    return null;
  }
}
