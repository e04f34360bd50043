// Stand-in for the IDE platform's tool window contents.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String) {
  var isCloseable = true
}
