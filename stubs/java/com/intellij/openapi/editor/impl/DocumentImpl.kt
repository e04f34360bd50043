// Stand-in for the IDE platform's document implementation.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.DocumentListener
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.DocumentEx
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(text: CharSequence) : DocumentEx {
  private val chars = StringBuilder(normalize(text))
  private val markers = ArrayList<Marker>()
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  private var acceptSlashR = false
  override var modificationStamp = 0L
    private set

  override val text: String get() = chars.toString()
  override val charsSequence: CharSequence get() = text
  override val textLength: Int get() = chars.length

  fun setAcceptSlashR(value: Boolean) { acceptSlashR = value }

  private fun normalize(s: CharSequence) = s.toString().replace("\r\n", "\n").replace('\r', '\n')

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  override fun setText(text: CharSequence) = replaceString(0, textLength, text)

  /**
   * The platform document checks that the range is valid and that a write action is running;
   * neither is checked here. Text containing \r is also converted to \n here, while the platform
   * rejects it unless setAcceptSlashR(true) was set.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val newText = if (acceptSlashR) s.toString() else normalize(s)
    chars.replace(startOffset, endOffset, newText)
    modificationStamp++
    synchronized(markers) {
      markers.removeAll { !it.isValid || !it.update(startOffset, endOffset - startOffset, newText.length) }
    }
    listeners.forEach { it.documentChanged(this, startOffset, endOffset - startOffset, newText.length) }
  }

  override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker =
    Marker(startOffset, endOffset).also { synchronized(markers) { markers.add(it) } }

  override fun addDocumentListener(listener: DocumentListener) { listeners.add(listener) }

  private inner class Marker(override var startOffset: Int, override var endOffset: Int) : RangeMarker {
    override var isValid = true

    /** Moves with a change of [offset, offset + oldLength) into newLength chars; false when its text is gone. */
    fun update(offset: Int, oldLength: Int, newLength: Int): Boolean {
      val changeEnd = offset + oldLength
      val shift = newLength - oldLength
      when {
        endOffset < offset || (endOffset == offset && (startOffset < offset || oldLength > 0)) -> {}
        startOffset >= changeEnd -> { startOffset += shift; endOffset += shift }
        oldLength > 0 && offset <= startOffset && endOffset <= changeEnd ->
          if (newLength > 0 && startOffset == offset && endOffset == changeEnd) endOffset = offset + newLength else isValid = false
        startOffset <= offset && changeEnd <= endOffset -> endOffset += shift
        startOffset < offset -> endOffset = offset
        else -> { startOffset = offset + newLength; endOffset += shift }
      }
      return isValid
    }

    override fun dispose() {
      isValid = false
      synchronized(markers) { markers.remove(this) }
    }
  }
}
