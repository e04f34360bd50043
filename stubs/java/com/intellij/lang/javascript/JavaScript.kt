// Stand-in for the IDE's JavaScript support: the JavaScript file type and the set of JavaScript dialects.
package com.intellij.lang.javascript

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType

object JavaScriptFileType : LanguageFileType("JavaScript", "js")

object DialectDetector {
  @JvmField val JAVASCRIPT_FILE_TYPES: Set<FileType> = setOf(JavaScriptFileType)
}
