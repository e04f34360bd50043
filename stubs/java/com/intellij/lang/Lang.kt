// Stand-in for the IDE platform's languages and AST nodes (in the stand-in a PSI element is its own AST node).
package com.intellij.lang

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

open class Language(val id: String)

interface ASTNode {
  val elementType: IElementType
  val psi: PsiElement
  val startOffset: Int
  val textLength: Int
  val chars: CharSequence
  val text: String
  fun findChildByType(type: IElementType): ASTNode?
}
