/*
 * Writes an attribute value into generated markup as ="value" with every CR and CRLF turned into
 * LF; a null or empty value writes nothing.
 */
package com.jetbrains.liveEdit.elementsInspector

private const val TEXT_CONTENT_ID = "wi.textView"
private const val STRUCTURE_CONTENT_ID = "wi.structureView"

fun appendAttributeValue(value: String?, builder: StringBuilder) {
    if (value != null && !value.isEmpty()) {
      builder.append('=')
      builder.append('"')

      convertLineSeparators(value, builder)

      builder.append('"')
    }
  }

  /**
   * Replace all the CRLF and CR to the LF
   */
fun convertLineSeparators(value: String, builder: StringBuilder) {
    var prev = ' '
    for (c in value) {
      if (c == '\r') {
        builder.append('\n')
      }
      else if (c != '\n' || prev != '\r') {
        builder.append(c)
      }

      prev = c
    }
  }
