// Stand-in for the IDE platform's completion lists: a lookup over an editor's element, with listeners of the
// current item and a cancel; the manager reports the active lookup as a property change.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import java.util.concurrent.CopyOnWriteArrayList

class LookupElement(val lookupString: String)

/**
 * This stub's event carries no lookup or item, unlike the platform's LookupEvent, which gives
 * both.
 */
class LookupEvent

interface LookupListener {
  fun currentItemChanged(event: LookupEvent) {}
  fun lookupCanceled(event: LookupEvent) {}
}

class Lookup(val psiFile: PsiFile, val psiElement: PsiElement?, val items: List<LookupElement>) {
  private val listeners = CopyOnWriteArrayList<LookupListener>()
  var currentItem: LookupElement? = null
    private set

  fun addLookupListener(listener: LookupListener) { listeners.add(listener) }

  fun moveTo(index: Int) {
    currentItem = items[index]
    listeners.forEach { it.currentItemChanged(LookupEvent()) }
  }

  /**
   * This stub only notifies listeners, while the platform also hides the lookup and clears the
   * manager's active lookup.
   */
  fun cancel() = listeners.forEach { it.lookupCanceled(LookupEvent()) }
}

class LookupManager {
  private val support = PropertyChangeSupport(this)
  var activeLookup: Lookup? = null
    set(value) {
      val old = field
      field = value
      support.firePropertyChange(PropertyChangeEvent(this, "activeLookup", old, value))
    }

  fun addPropertyChangeListener(listener: PropertyChangeListener, parent: Disposable) {
    support.addPropertyChangeListener(listener)
    Disposer.register(parent, Disposable { support.removePropertyChangeListener(listener) })
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): LookupManager = project.getService(LookupManager::class.java)
  }
}
