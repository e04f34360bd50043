// Stand-in for the IDE platform's PSI tree helpers.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile

object PsiTreeUtil {
  @JvmStatic fun isAncestor(ancestor: PsiElement?, element: PsiElement?, strict: Boolean): Boolean {
    var current = if (strict) element?.parent else element
    while (current != null) {
      if (current === ancestor) return true
      if (current is PsiFile) return false
      current = current.parent
    }
    return false
  }

  @JvmStatic fun hasErrorElements(element: PsiElement): Boolean =
    element is PsiErrorElement || element.children.any { hasErrorElements(it) }

  @JvmStatic fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean): T? {
    var current = if (strict) element?.parent else element
    // Never returns a file, even one of the asked class; the IDE's helper returns the containing
    // file when it is an instance.
    while (current != null && current !is PsiFile) {
      if (aClass.isInstance(current)) return aClass.cast(current)
      current = current.parent
    }
    return null
  }

  @JvmStatic fun getNonStrictParentOfType(element: PsiElement?, vararg classes: Class<out PsiElement>): PsiElement? {
    var current = element
    while (current != null && current !is PsiFile) {
      if (classes.any { it.isInstance(current) }) return current
      current = current.parent
    }
    return null
  }
}

object PsiUtilCore {
  @JvmStatic fun hasErrorElementChild(element: PsiElement) = element.children.any { it is PsiErrorElement }
}
