// Stand-in for the IDE platform's element types; types of the same name are the same type.
package com.intellij.psi.tree

class IElementType(private val debugName: String) {
  /**
   * Equal by debug name, unlike the platform's type, which uses identity.
   */
  override fun equals(other: Any?) = other is IElementType && other.debugName == debugName
  override fun hashCode() = debugName.hashCode()
  override fun toString() = debugName
}
