// Stand-in for the IDE platform's documents (the text of a file or of an editor) with range markers that move
// with edits and die when their text is deleted.
package com.intellij.openapi.editor

import com.intellij.openapi.util.Segment

interface Document {
  val text: String
  val charsSequence: CharSequence
  val textLength: Int
  val modificationStamp: Long
  fun insertString(offset: Int, s: CharSequence)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence)
  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker
  fun addDocumentListener(listener: DocumentListener)
}

interface RangeMarker : Segment {
  val isValid: Boolean
  fun dispose()
}

fun interface DocumentListener {
  fun documentChanged(document: Document, offset: Int, oldLength: Int, newLength: Int)
}
