package com.jetbrains.liveEdit;

/**
 * How a debug process takes edits: AUTO pushes them as they are made, MANUAL keeps them for the Update action, and
 * DISABLED takes none.
 */
public enum UpdatePolicy {
  AUTO,
  MANUAL,
  DISABLED
}
