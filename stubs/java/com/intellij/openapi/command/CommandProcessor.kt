// Stand-in for the IDE platform's command processor; the stand-in keeps no undo history.
package com.intellij.openapi.command

class CommandProcessor {
  fun runUndoTransparentAction(action: Runnable) = action.run()

  companion object {
    private val instance = CommandProcessor()
    @JvmStatic fun getInstance() = instance
  }
}
