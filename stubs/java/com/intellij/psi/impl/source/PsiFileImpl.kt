// Stand-in for the IDE platform's PSI files and their parsers: HTML (and JSP) into an XML tree with error elements
// where a tag, attribute value or comment is left open; CSS and JavaScript into a stylesheet or program of statements and bracketed blocks,
// with error elements for unbalanced brackets, quotes and comments.
package com.intellij.psi.impl.source

import com.intellij.ide.highlighter.HtmlFileType
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.StdFileTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.pom.tree.events.TreeChangeEvent
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.css.CssDeclaration
import com.intellij.psi.css.CssFileType
import com.intellij.psi.css.CssRuleset
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.impl.source.tree.TreeElement
import com.intellij.psi.impl.source.tree.mergeChildren
import com.intellij.psi.tree.IElementType
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlComment
import com.intellij.psi.xml.XmlDocument
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlText
import com.intellij.psi.xml.XmlToken
import com.intellij.psi.xml.XmlTokenType
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xml.util.HtmlUtil

open class PsiFileImpl internal constructor(override val viewProvider: FileViewProvider, private val projectRef: Project) :
  CompositeElement(IElementType("FILE")), PsiFile {
  internal var stamp = viewProvider.document.modificationStamp
  /** The stand-in resolves nothing through a copy's original file. */
  fun setOriginalFile(originalFile: PsiFile) {}

  init {
    parse(viewProvider.document.text).forEach { add(it) }
    layOut(0)
  }

  override val virtualFile get() = viewProvider.virtualFile
  override val fileType: FileType get() = virtualFile.fileType
  override val project: Project get() = projectRef
  override val containingFile: PsiFile get() = this
  override val isPhysical: Boolean get() = virtualFile !is LightVirtualFile
  override val isValid: Boolean get() = virtualFile.isValid
  override fun findElementAt(offset: Int): PsiElement? = leafAt(offset)

  private fun parse(text: String): List<TreeElement> = when (fileType) {
    HtmlFileType.INSTANCE, StdFileTypes.JSP, StdFileTypes.JSPX -> listOf(HtmlParser(text).parseDocument())
    else -> listOf(CompositeElement(IElementType(if (fileType == CssFileType.INSTANCE) "STYLESHEET" else "PROGRAM")).also { root ->
      CodeParser(text, fileType == CssFileType.INSTANCE).parseItems(false).forEach { root.add(it) }
    })
  }

  /** Parses the document's text anew and merges it into this tree; returns what changed. */
  internal fun reparse(document: com.intellij.openapi.editor.Document): TreeChangeEvent {
    val event = TreeChangeEvent(this)
    mergeChildren(this, parse(document.text), event)
    layOut(0)
    stamp = document.modificationStamp
    return event
  }

  /** A PSI edit: the document's text changes and is committed at once. */
  fun replaceText(range: TextRange, text: String) {
    val document = viewProvider.document
    document.replaceString(range.startOffset, range.endOffset, text)
    PsiDocumentManager.getInstance(project).commitDocument(document)
  }

  companion object {
    fun create(viewProvider: FileViewProvider, project: Project): PsiFileImpl = when (viewProvider.virtualFile.fileType) {
      HtmlFileType.INSTANCE, StdFileTypes.JSP, StdFileTypes.JSPX -> HtmlFileImpl(viewProvider, project)
      else -> PsiFileImpl(viewProvider, project)
    }
  }
}

class HtmlFileImpl(viewProvider: FileViewProvider, project: Project) : PsiFileImpl(viewProvider, project), XmlFile {
  override val document: XmlDocument? get() = childList.firstOrNull() as? XmlDocument
  override val rootTag: XmlTag? get() = document?.rootTag
}

private class HtmlParser(private val text: String) {
  private var pos = 0
  private val open = ArrayList<String>()

  private fun at(s: String) = text.startsWith(s, pos)
  private fun isNameChar(c: Char) = !c.isWhitespace() && c !in "<>/=\"'"

  private fun token(type: IElementType, length: Int) = XmlToken(type, text.substring(pos, pos + length)).also { pos += length }

  private fun whitespace(): PsiWhiteSpace? {
    val start = pos
    while (pos < text.length && text[pos].isWhitespace()) pos++
    return if (pos > start) PsiWhiteSpace(text.substring(start, pos)) else null
  }

  fun parseDocument(): XmlDocument = XmlDocument().also { document -> parseContent().forEach { document.add(it) } }

  /** Children up to the end of the text or to an end tag of an open tag. */
  private fun parseContent(): List<TreeElement> {
    val result = ArrayList<TreeElement>()
    while (pos < text.length) {
      when {
        at("<!--") -> result.add(parseComment())
        at("<!") || at("<?") -> {
          val end = text.indexOf('>', pos).let { if (it < 0) text.length else it + 1 }
          // Any construct that starts with <! or <? runs to the next > and becomes one XML_DOCTYPE
          // token here, whereas the IDE's XML tree puts a doctype element inside a prolog and
          // gives processing instructions their own elements.
          result.add(token(XmlTokenType.XML_DOCTYPE, end - pos))
        }
        at("</") -> {
          val name = text.substring(pos + 2).takeWhile { isNameChar(it) }
          if (open.any { it.equals(name, ignoreCase = true) }) return result
          val end = text.indexOf('>', pos).let { if (it < 0) text.length else it + 1 }
          result.add(PsiErrorElement(text.substring(pos, end)))
          pos = end
        }
        at("<") && pos + 1 < text.length && text[pos + 1].isLetter() -> result.add(parseTag())
        else -> {
          val start = pos
          pos = text.indexOf('<', pos + 1).let { if (it < 0) text.length else it }
          result.add(textElement(text.substring(start, pos)))
        }
      }
    }
    return result
  }

  private fun textElement(s: String): TreeElement =
    if (s.isBlank()) PsiWhiteSpace(s) else XmlText().add(XmlToken(XmlTokenType.XML_DATA_CHARACTERS, s))

  private fun parseComment(): XmlComment {
    val comment = XmlComment()
    val end = text.indexOf("-->", pos + 4)
    if (end < 0) {
      comment.add(token(XmlTokenType.XML_COMMENT_CHARACTERS, text.length - pos)).add(PsiErrorElement(""))
    }
    else comment.add(token(XmlTokenType.XML_COMMENT_CHARACTERS, end + 3 - pos))
    return comment
  }

  private fun parseTag(): XmlTag {
    val tag = XmlTag()
    tag.add(token(XmlTokenType.XML_START_TAG_START, 1))
    val name = text.substring(pos).takeWhile { isNameChar(it) }
    tag.add(token(XmlTokenType.XML_NAME, name.length))
    while (true) {
      whitespace()?.let { tag.add(it) }
      when {
        pos >= text.length || at("<") -> { tag.add(PsiErrorElement("")); return tag }
        at("/>") -> { tag.add(token(XmlTokenType.XML_EMPTY_ELEMENT_END, 2)); return tag }
        at(">") -> { tag.add(token(XmlTokenType.XML_TAG_END, 1)); break }
        isNameChar(text[pos]) -> tag.add(parseAttribute())
        else -> tag.add(PsiErrorElement(text.substring(pos, pos + 1)).also { pos++ })
      }
    }
    if (HtmlUtil.isSingleHtmlTag(name.lowercase())) return tag
    if (name.lowercase() in setOf("script", "style", "textarea")) {
      val end = text.indexOf("</$name", pos, ignoreCase = true).let { if (it < 0) text.length else it }
      if (end > pos) tag.add(textElement(text.substring(pos, end)).also { pos = end })
    }
    else {
      open.add(name)
      parseContent().forEach { tag.add(it) }
      open.removeAt(open.size - 1)
    }
    if (at("</") && text.substring(pos + 2).takeWhile { isNameChar(it) }.equals(name, ignoreCase = true)) {
      tag.add(token(XmlTokenType.XML_END_TAG_START, 2))
      tag.add(token(XmlTokenType.XML_NAME, name.length))
      whitespace()?.let { tag.add(it) }
      if (at(">")) tag.add(token(XmlTokenType.XML_TAG_END, 1)) else tag.add(PsiErrorElement(""))
    }
    else {
      // Any tag that is not a void tag and has no matching end tag gets an error element here. The
      // IDE's HTML parser closes tags whose end tag is optional, such as p or li, without
      // reporting an error.
      tag.add(PsiErrorElement(""))
    }
    return tag
  }

  private fun parseAttribute(): XmlAttribute {
    val attribute = XmlAttribute()
    attribute.add(token(XmlTokenType.XML_NAME, text.substring(pos).takeWhile { isNameChar(it) }.length))
    val save = pos
    val space = whitespace()
    if (!at("=")) {
      pos = save
      return attribute
    }
    space?.let { attribute.add(it) }
    attribute.add(token(XmlTokenType.XML_EQ, 1))
    whitespace()?.let { attribute.add(it) }
    val value = XmlAttributeValue()
    attribute.add(value)
    if (pos < text.length && (text[pos] == '"' || text[pos] == '\'')) {
      val quote = text[pos]
      value.add(token(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER, 1))
      var end = pos
      while (end < text.length && text[end] != quote && text[end] != '<') end++
      if (end > pos) value.add(token(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, end - pos))
      if (end < text.length && text[end] == quote) value.add(token(XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER, 1))
      else value.add(PsiErrorElement(""))
    }
    else {
      val length = text.substring(pos).takeWhile { !it.isWhitespace() && it != '>' && it != '<' }.let { if (it.endsWith("/")) it.dropLast(1) else it }.length
      if (length > 0) value.add(token(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, length))
    }
    return attribute
  }
}

/** Statements (ending at `;` or after a block) and `{ }` blocks; CSS statements are rule sets or declarations. */
private class CodeParser(private val text: String, private val css: Boolean) {
  private var pos = 0

  private class Statement : CompositeElement(IElementType("STATEMENT"))
  private class Block : CompositeElement(IElementType("BLOCK"))

  private fun leaf(type: IElementType, end: Int) = LeafElement(type, text.substring(pos, end)).also { pos = end }

  fun parseItems(inBlock: Boolean): List<TreeElement> {
    val result = ArrayList<TreeElement>()
    while (pos < text.length) {
      val c = text[pos]
      when {
        c.isWhitespace() -> {
          val start = pos
          while (pos < text.length && text[pos].isWhitespace()) pos++
          result.add(PsiWhiteSpace(text.substring(start, pos)))
        }
        text.startsWith("/*", pos) -> result.add(comment())
        c == '}' -> if (inBlock) return result else result.add(PsiErrorElement("}").also { pos++ })
        else -> result.add(parseStatement(inBlock))
      }
    }
    return result
  }

  private fun comment(): TreeElement {
    val end = text.indexOf("*/", pos + 2)
    return if (end < 0) PsiErrorElement(text.substring(pos).also { pos = text.length })
    else PsiComment(text.substring(pos, end + 2)).also { pos = end + 2 }
  }

  private fun parseStatement(inBlock: Boolean): CompositeElement {
    val parts = ArrayList<TreeElement>()
    var hasBlock = false
    var depth = 0
    val run = StringBuilder()
    fun flush() { if (run.isNotEmpty()) parts.add(LeafElement(TEXT, run.toString())); run.setLength(0) }
    loop@ while (pos < text.length) {
      val c = text[pos]
      when {
        c == '"' || c == '\'' -> {
          flush()
          var end = pos + 1
          while (end < text.length && text[end] != c && text[end] != '\n') end += if (text[end] == '\\') 2 else 1
          if (end < text.length && text[end] == c) parts.add(leaf(TEXT, end + 1))
          else parts.add(PsiErrorElement(text.substring(pos, minOf(end, text.length))).also { pos = minOf(end, text.length) })
        }
        text.startsWith("/*", pos) -> { flush(); parts.add(comment()) }
        c == '}' -> break@loop
        c == ';' && depth == 0 -> { run.append(c); pos++; break@loop }
        c == '(' || c == '[' -> { depth++; run.append(c); pos++ }
        (c == ')' || c == ']') && depth == 0 -> { flush(); parts.add(PsiErrorElement(c.toString())); pos++ }
        c == ')' || c == ']' -> { depth--; run.append(c); pos++ }
        c == '{' -> {
          flush()
          val block = Block()
          block.add(leaf(BRACE, pos + 1))
          parseItems(true).forEach { block.add(it) }
          if (pos < text.length) block.add(leaf(BRACE, pos + 1)) else block.add(PsiErrorElement(""))
          parts.add(block)
          if (depth == 0) { hasBlock = true; break@loop }
        }
        else -> { run.append(c); pos++ }
      }
    }
    flush()
    if (depth > 0) parts.add(PsiErrorElement(""))
    val statement = when {
      !css -> Statement()
      // At the top level, even a statement without a block, such as an at-rule ending in ;,
      // becomes a rule set here, whereas the IDE's CSS tree gives at-rules their own element
      // types.
      hasBlock || !inBlock -> CssRuleset()
      else -> CssDeclaration()
    }
    parts.forEach { statement.add(it) }
    return statement
  }

  companion object {
    val TEXT = IElementType("TEXT")
    val BRACE = IElementType("BRACE")
  }
}
