// Stand-in for the IDE's result of a script hot swap.
package org.jetbrains.wip.liveEdit

class ScriptLiveChangeResult(val status: ChangeStatus, val statusExplanation: String?) {
  /** UNCHANGED: same code; NESTED_CHANGED: only function bodies changed, patched; CHANGED: top-level code changed. */
  enum class ChangeStatus { UNCHANGED, NESTED_CHANGED, CHANGED }

  /** After a patch the debugger would restart the changed frames; the stand-in page runs no code, so none is on a stack. */
  fun doRecommended() {}
}
