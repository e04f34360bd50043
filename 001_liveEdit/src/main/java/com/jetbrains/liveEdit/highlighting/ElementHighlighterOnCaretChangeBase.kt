/*
 * Bridges caret events to a Runnable: each caret move calls run(), which a subclass supplies, and
 * dispose detaches this listener from that editor's caret model.
 */
package com.jetbrains.liveEdit.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener

/**
 * Runs itself each time the caret moves.
 */
abstract class ElementHighlighterOnCaretChangeBase(@JvmField protected val highlightExecutor: ElementHighlightExecutor) : CaretListener, Runnable {
  override fun caretPositionChanged(event: CaretEvent) = run()

  fun dispose(editor: Editor) = editor.caretModel.removeCaretListener(this)
}
