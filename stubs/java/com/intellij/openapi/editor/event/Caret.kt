// Stand-in for the IDE platform's caret events.
package com.intellij.openapi.editor.event

class CaretEvent

interface CaretListener {
  fun caretPositionChanged(event: CaretEvent) {}
}
