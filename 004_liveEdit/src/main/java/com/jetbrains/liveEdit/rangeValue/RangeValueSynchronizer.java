package com.jetbrains.liveEdit.rangeValue;

import org.jetbrains.annotations.Nullable;

/**
 * Shows a value of one element in the running application before it is written into the file.
 */
public abstract class RangeValueSynchronizer {
  /**
   * Previews only; writing the value into the file is left to the caller.
   */
  public abstract void sync(@Nullable CharSequence value);

  /**
   * Shows the element's value as it stands in the file again.
   */
  public abstract void restore();
}
