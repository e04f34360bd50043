// Stand-in for the IDE's JavaScript embedded in HTML; the stand-in HTML tree keeps script bodies as text.
package com.intellij.lang.javascript.psi

import com.intellij.psi.PsiElement

interface JSEmbeddedContent : PsiElement
