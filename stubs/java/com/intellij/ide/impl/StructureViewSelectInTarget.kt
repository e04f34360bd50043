// Stand-in for the IDE platform's structure view target: a file may carry its own structure view.
package com.intellij.ide.impl

import com.intellij.openapi.util.Key

object StructureViewSelectInTarget {
  @JvmField val CUSTOM_STRUCTURE_VIEW_KEY = Key.create<Any>("customStructureView")
}
