// Stand-in for the IDE platform's POM events.
package com.intellij.pom.event

import com.intellij.pom.PomModelAspect

class PomModelEvent(private val changeSets: Map<PomModelAspect, Any>) {
  val changedAspects: Set<PomModelAspect> get() = changeSets.keys
  /**
   * Returns a plain object, not the platform's PomChangeSet.
   */
  fun getChangeSet(aspect: PomModelAspect): Any? = changeSets[aspect]
}

interface PomModelListener {
  fun modelChanged(event: PomModelEvent)
  fun isAspectChangeInteresting(aspect: PomModelAspect): Boolean
}
