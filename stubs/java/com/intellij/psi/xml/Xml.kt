// Stand-in for the IDE platform's XML/HTML PSI: document, tags, attributes and their values, text, comments, tokens.
package com.intellij.psi.xml

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.tree.IElementType

interface XmlElement : PsiElement

interface XmlTagChild : XmlElement

interface XmlFile : PsiFile, XmlElement {
  val document: XmlDocument?
  val rootTag: XmlTag?
}

object XmlTokenType {
  @JvmField val XML_START_TAG_START = IElementType("XML_START_TAG_START")
  @JvmField val XML_END_TAG_START = IElementType("XML_END_TAG_START")
  @JvmField val XML_NAME = IElementType("XML_NAME")
  @JvmField val XML_TAG_END = IElementType("XML_TAG_END")
  @JvmField val XML_EMPTY_ELEMENT_END = IElementType("XML_EMPTY_ELEMENT_END")
  @JvmField val XML_EQ = IElementType("XML_EQ")
  @JvmField val XML_ATTRIBUTE_VALUE_START_DELIMITER = IElementType("XML_ATTRIBUTE_VALUE_START_DELIMITER")
  @JvmField val XML_ATTRIBUTE_VALUE_TOKEN = IElementType("XML_ATTRIBUTE_VALUE_TOKEN")
  @JvmField val XML_ATTRIBUTE_VALUE_END_DELIMITER = IElementType("XML_ATTRIBUTE_VALUE_END_DELIMITER")
  @JvmField val XML_DATA_CHARACTERS = IElementType("XML_DATA_CHARACTERS")
  @JvmField val XML_DOCTYPE = IElementType("XML_DOCTYPE")
  @JvmField val XML_COMMENT_CHARACTERS = IElementType("XML_COMMENT_CHARACTERS")
}

class XmlToken(type: IElementType, text: String) : LeafElement(type, text), XmlElement {
  val tokenType: IElementType get() = elementType
}

/**
 * Only these entities and &#39; are decoded here, unlike the IDE's XML support, which also
 * resolves other named and numeric character references.
 */
private val entities = mapOf("&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'", "&apos;" to "'", "&nbsp;" to "\u00a0", "&amp;" to "&")

internal fun decode(text: String) = entities.entries.fold(text) { s, (entity, c) -> s.replace(entity, c) }

class XmlDocument : CompositeElement(IElementType("XML_DOCUMENT")), XmlElement {
  val rootTag: XmlTag? get() = childList.filterIsInstance<XmlTag>().firstOrNull()
}

class XmlComment : CompositeElement(IElementType("XML_COMMENT")), XmlTagChild

class XmlText : CompositeElement(IElementType("XML_TEXT")), XmlTagChild {
  val parentTag: XmlTag? get() = parent as? XmlTag

  /** The text with entities decoded; setting it writes the escaped text into the document. */
  var value: String
    get() = decode(text)
    set(value) = (containingFile as PsiFileImpl).replaceText(textRange, value.replace("&", "&amp;").replace("<", "&lt;"))
}

class XmlAttributeValue : CompositeElement(IElementType("XML_ATTRIBUTE_VALUE")), XmlElement {
  val value: String get() = childList.filter { (it as? XmlToken)?.tokenType == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN }.joinToString("") { it.text }
}

class XmlAttribute : CompositeElement(IElementType("XML_ATTRIBUTE")), XmlElement {
  val name: String get() = childList.first().text
  val valueElement: XmlAttributeValue? get() = childList.filterIsInstance<XmlAttributeValue>().firstOrNull()
  val displayValue: String? get() = valueElement?.value?.let { decode(it) }
  override val parent: XmlTag get() = super.parent as XmlTag

  /** The value, or null for an attribute without one; setting it rewrites `="value"` after the name. */
  var value: String?
    get() = valueElement?.value
    set(value) {
      val from = childList.first().textRange.endOffset
      (containingFile as PsiFileImpl).replaceText(com.intellij.openapi.util.TextRange(from, textRange.endOffset),
                                                   if (value == null) "" else "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;") + "\"")
    }
}

class XmlTagValue internal constructor(private val tag: XmlTag) {
  /** The text between the start tag and the end tag. */
  val text: String get() {
    val children = tag.childList
    val start = children.indexOfFirst { (it as? XmlToken)?.tokenType == XmlTokenType.XML_TAG_END }
    if (start < 0) return ""
    val end = children.indexOfFirst { (it as? XmlToken)?.tokenType == XmlTokenType.XML_END_TAG_START }.let { if (it < 0) children.size else it }
    // Entities are decoded here, whereas the IDE's XmlTagValue text keeps the raw source between
    // the tags.
    return decode(children.subList(start + 1, end).joinToString("") { it.text })
  }
}

class XmlTag : CompositeElement(IElementType("XML_TAG")), XmlTagChild {
  val name: String get() = childList.getOrNull(1)?.text ?: ""
  val attributes: Array<XmlAttribute> get() = childList.filterIsInstance<XmlAttribute>().toTypedArray()
  val parentTag: XmlTag? get() = parent as? XmlTag
  val subTags: Array<XmlTag> get() = childList.filterIsInstance<XmlTag>().toTypedArray()
  val value: XmlTagValue get() = XmlTagValue(this)

  fun getAttribute(name: String): XmlAttribute? = attributes.firstOrNull { it.name.equals(name, ignoreCase = true) }
  fun getAttributeValue(name: String): String? = getAttribute(name)?.value
  fun findFirstSubTag(name: String): XmlTag? = subTags.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
