/*
 * Walks the given debug processes in list order and yields each connection VM that is a JbWipVm,
 * skipping any other VM or null; endOfData ends the Guava iteration.
 */
package com.jetbrains.liveEdit

import com.google.common.collect.AbstractIterator
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.intellij.chromeConnector.extension.JbWipVm

class ActiveVmIterator(private val processes: List<ChromeDebugProcess>) : AbstractIterator<JbWipVm>() {
  private var index = 0

  override fun computeNext(): JbWipVm? {
    while (index != processes.size) {
      val vm = processes[index++].connection.vm as? JbWipVm
      if (vm != null) {
        return vm
      }
    }
    return endOfData()
  }
}
