// Stand-in for the IDE platform's tool window ids.
package com.intellij.openapi.wm

object ToolWindowId {
  const val DEBUG = "Debug"
}
