// Stand-in for the IDE platform's aspect of PSI tree changes.
package com.intellij.pom.tree

import com.intellij.pom.PomModelAspect

class TreeAspect private constructor() : PomModelAspect {
  companion object {
    @JvmField val INSTANCE = TreeAspect()
  }
}
