// Stand-in for the IDE platform's UI helpers.
package com.intellij.ui

import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

object AppUIUtil {
  @JvmStatic fun invokeOnEdt(runnable: Runnable) = if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)

  @JvmStatic fun invokeLaterIfProjectAlive(project: Project, runnable: Runnable) = SwingUtilities.invokeLater { if (!project.isDisposed) runnable.run() }
}

abstract class AncestorListenerAdapter : AncestorListener {
  override fun ancestorAdded(event: AncestorEvent) {}
  override fun ancestorRemoved(event: AncestorEvent) {}
  override fun ancestorMoved(event: AncestorEvent) {}
}
