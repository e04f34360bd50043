// Stand-in for the IDE platform's HTML file type.
package com.intellij.ide.highlighter

import com.intellij.openapi.fileTypes.LanguageFileType

abstract class XmlLikeFileType(name: String, extension: String) : LanguageFileType(name, extension)

class HtmlFileType private constructor() : XmlLikeFileType("HTML", "html") {
  companion object {
    @JvmField val INSTANCE = HtmlFileType()
  }
}
