// Stand-in for the IDE platform's string utilities (StringUtil, StringUtilRt).
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun isEmpty(s: CharSequence?) = s == null || s.isEmpty()
  @JvmStatic fun nullize(s: String?): String? = if (s.isNullOrEmpty()) null else s

  /** "script" → "scripts", "stylesheet" → "stylesheets", "HTML file" → "HTML files", "class" → "classes". */
  @JvmStatic fun pluralize(word: String, count: Int): String = when {
    count == 1 -> word
    word.endsWith("s") || word.endsWith("x") || word.endsWith("ch") || word.endsWith("sh") -> word + "es"
    word.endsWith("y") && word.length > 1 && word[word.length - 2] !in "aeiou" -> word.dropLast(1) + "ies"
    else -> word + "s"
  }
}

object StringUtilRt {
  @JvmStatic fun convertLineSeparators(text: CharSequence, separator: String): CharSequence {
    // Keeps "\r\n" when separator is "\n", unlike the platform.
    if (separator == "\n" || text.indexOf('\n') < 0) return text
    return text.toString().replace("\r\n", "\n").replace("\n", separator)
  }
}
