// Stand-in for the IDE platform's extended document and editor interfaces.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

interface DocumentEx : Document

interface EditorEx : Editor {
  fun setRendererMode(value: Boolean)
}
