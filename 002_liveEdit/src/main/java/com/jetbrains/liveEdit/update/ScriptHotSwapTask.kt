package com.jetbrains.liveEdit.update

import org.jetbrains.concurrency.AsyncPromise

/** A hot swap of one file on the wire: its text, its result, and the swap of a newer text to send after it. */
internal class ScriptHotSwapTask(@Volatile var text: CharSequence) {
  /**
   * Completes with the result of sending this task's text.
   */
  val callback = AsyncPromise<UpdateScriptResult>()
  /**
   * Null when no newer text of the file waits to be sent after this one.
   */
  @Volatile var nextTask: (() -> Unit)? = null
}
