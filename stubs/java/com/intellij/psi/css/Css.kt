// Stand-in for the IDE's CSS support: the file type, and the rule sets and declarations of the stand-in CSS tree.
package com.intellij.psi.css

import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.tree.IElementType

class CssFileType private constructor() : LanguageFileType("CSS", "css") {
  companion object {
    @JvmField val INSTANCE = CssFileType()
  }
}

/** `selector { declarations }` */
class CssRuleset : CompositeElement(IElementType("CSS_RULESET")) {
  val selectorText: String get() = childList.first().text.trim()
}

/** `name: value;` inside a rule set's block. */
class CssDeclaration : CompositeElement(IElementType("CSS_DECLARATION")) {
  val propertyName: String get() = text.substringBefore(':').trim()
  val value: String get() = text.substringAfter(':', "").substringBefore(';').trim()
  val ruleset: CssRuleset? get() = generateSequence(parent) { it.parent }.filterIsInstance<CssRuleset>().firstOrNull()
}
