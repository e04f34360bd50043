// Stand-in for the IDE platform's HTML facts: void tags and tags that may stand inline.
package com.intellij.xml.util

object HtmlUtil {
  private val single = setOf("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr")
  private val inline = setOf("a", "abbr", "b", "bdo", "br", "button", "cite", "code", "em", "i", "img", "input", "kbd", "label",
                             "q", "s", "samp", "select", "small", "span", "strong", "sub", "sup", "textarea", "u", "var")

  /**
   * Only current void tags; the platform also lists obsolete ones.
   */
  @JvmStatic fun isSingleHtmlTag(tagName: String) = tagName.lowercase() in single
  @JvmStatic fun isPossiblyInlineTag(tagName: String) = tagName.lowercase() in inline
}
