// Stand-in for the IDE platform's file types, known by their extension.
package com.intellij.openapi.fileTypes

import com.intellij.icons.EmptyIcon
import com.intellij.ide.highlighter.HtmlFileType
import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.psi.css.CssFileType
import javax.swing.Icon

interface FileType {
  val name: String
  val defaultExtension: String
  val icon: Icon? get() = EmptyIcon(16)
}

open class LanguageFileType(override val name: String, override val defaultExtension: String) : FileType {
  override fun toString() = name
}

object PlainTextFileType : LanguageFileType("PLAIN_TEXT", "txt")

object StdFileTypes {
  @JvmField val JSP: FileType = LanguageFileType("JSP", "jsp")
  @JvmField val JSPX: FileType = LanguageFileType("JSPX", "jspx")
}

class FileTypeManager {
  private val types = listOf(HtmlFileType.INSTANCE, CssFileType.INSTANCE, JavaScriptFileType, StdFileTypes.JSP, StdFileTypes.JSPX)

  fun getFileTypeByFileName(name: String): FileType {
    val extension = name.substringAfterLast('.', "").lowercase()
    // An unknown extension gives plain text here. The platform returns its unknown file type
    // instead.
    return types.firstOrNull { it.defaultExtension == extension } ?: if (extension == "htm") HtmlFileType.INSTANCE else PlainTextFileType
  }

  companion object {
    private val instance = FileTypeManager()
    @JvmStatic fun getInstance() = instance
  }
}
