// Stand-in for the IDE platform's code formatter: the stand-in keeps the text as it is.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class CodeStyleManager {
  /**
   * Formats nothing, unlike the platform.
   */
  fun reformat(element: PsiElement, canChangeWhiteSpacesOnly: Boolean): PsiElement = element
  fun reformatText(element: PsiElement, ranges: Collection<TextRange>) {}

  companion object {
    @JvmStatic fun getInstance(project: Project): CodeStyleManager = project.getService(CodeStyleManager::class.java)
  }
}
