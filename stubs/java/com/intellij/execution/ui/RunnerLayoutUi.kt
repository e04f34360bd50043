// Stand-in for the IDE platform's debugger tab layout: tabs of contents, disposed with the session.
package com.intellij.execution.ui

import com.intellij.execution.ui.layout.PlaceInGrid
import com.intellij.openapi.Disposable
import com.intellij.ui.content.Content
import javax.swing.Icon
import javax.swing.JComponent

class RunnerLayoutUi : Disposable {
  class LayoutDefaults {
    val tabs = LinkedHashMap<Int, String>()
    /**
     * The icon is ignored here; the platform shows it on the tab.
     */
    fun initTabDefaults(id: Int, text: String, icon: Icon?) = apply { tabs[id] = text }
  }

  val defaults = LayoutDefaults()
  val contentManager: Disposable = this
  /** tab id → its contents and their places. */
  val contents = LinkedHashMap<Int, MutableList<Pair<Content, PlaceInGrid>>>()

  fun createContent(contentId: String, component: JComponent, displayName: String, icon: Icon?, toFocus: JComponent?) = Content(component, displayName)

  fun addContent(content: Content, tabId: Int, place: PlaceInGrid, minimized: Boolean) {
    contents.getOrPut(tabId) { ArrayList() }.add(content to place)
  }

  override fun dispose() {}
}
