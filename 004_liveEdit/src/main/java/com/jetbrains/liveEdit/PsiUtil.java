/*
 * Holds static PSI helpers. isTagHeadRole is true for a head tag or for a tag whose parent is
 * head, with names compared ignoring case.
 */
package com.jetbrains.liveEdit;

import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public final class PsiUtil {
  private PsiUtil() {
  }

  /**
   * The head and the tags directly in it.
   */
  public static boolean isTagHeadRole(@NotNull XmlTag tag) {
    XmlTag parent = tag.getParentTag();
    return tag.getName().equalsIgnoreCase("head") || (parent != null && parent.getName().equalsIgnoreCase("head"));
  }
}
