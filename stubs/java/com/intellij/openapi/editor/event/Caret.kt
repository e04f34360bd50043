// Stand-in for the IDE platform's caret events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor

class CaretEvent(val editor: Editor)

interface CaretListener {
  fun caretPositionChanged(event: CaretEvent) {}
}
