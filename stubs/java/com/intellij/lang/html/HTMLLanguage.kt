// Stand-in for the IDE platform's HTML language.
package com.intellij.lang.html

import com.intellij.lang.Language

object HTMLLanguage : Language("HTML")
