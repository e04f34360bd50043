// Stand-in for the IDE platform's icon set: the stand-in draws no icons.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class EmptyIcon(private val size: Int) : Icon {
  /**
   * Draws nothing here, unlike the platform's icons.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = size
  override fun getIconHeight() = size
}

object AllIcons {
  object Javaee {
    @JvmField val UpdateRunningApplication: Icon = EmptyIcon(16)
  }
}
