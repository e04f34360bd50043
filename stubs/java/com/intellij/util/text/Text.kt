// Stand-in for the IDE platform's text helpers of com.intellij.util.text.
package com.intellij.util.text

object CharArrayUtil {
  @JvmStatic fun getChars(src: CharSequence, dst: CharArray, dstOffset: Int) {
    for (i in src.indices) dst[dstOffset + i] = src[i]
  }
}

/** The platform's persistent text; the stand-in documents hold plain strings, so it only marks a type. */
class ImmutableText(private val text: String) : CharSequence by text {
  override fun toString() = text
}
