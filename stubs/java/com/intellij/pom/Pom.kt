// Stand-in for the IDE platform's POM model: listeners of a project's PSI tree changes.
package com.intellij.pom

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.pom.event.PomModelEvent
import com.intellij.pom.event.PomModelListener
import com.intellij.pom.tree.TreeAspect
import com.intellij.pom.tree.events.TreeChangeEvent
import java.util.concurrent.CopyOnWriteArrayList

interface PomModelAspect

class PomModel {
  private val listeners = CopyOnWriteArrayList<PomModelListener>()

  fun addModelListener(listener: PomModelListener, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent, Disposable { listeners.remove(listener) })
  }

  /**
   * Listeners are called directly here. The platform's POM model sends such events only from
   * within its transactions.
   */
  fun fireTreeChange(event: TreeChangeEvent) {
    val pomEvent = PomModelEvent(mapOf(TreeAspect.INSTANCE to event))
    listeners.filter { it.isAspectChangeInteresting(TreeAspect.INSTANCE) }.forEach { it.modelChanged(pomEvent) }
  }
}

object PomManager {
  @JvmStatic fun getModel(project: Project): PomModel = project.getService(PomModel::class.java)
}
