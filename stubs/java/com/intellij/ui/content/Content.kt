// Stand-in for the IDE platform's tool window contents.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String) {
  /** The stand-in debugger tab has no close buttons. */
  fun setCloseable(closeable: Boolean) {}
}
