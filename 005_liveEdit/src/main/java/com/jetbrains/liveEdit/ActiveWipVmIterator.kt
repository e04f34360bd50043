/*
 * Walks the given debug processes in list order and yields each connection VM that is a WipVm,
 * skipping null and non-Wip VMs, until endOfData ends the iteration.
 */
package com.jetbrains.liveEdit

import com.google.common.collect.AbstractIterator
import com.jetbrains.debugger.wip.ChromeDebugProcess
import org.jetbrains.wip.WipVm

class ActiveWipVmIterator(private val processes: List<ChromeDebugProcess>) : AbstractIterator<WipVm>() {
  private var index = 0

  override fun computeNext(): WipVm? {
    while (index != processes.size) {
      val vm = processes[index++].connection.vm as? WipVm
      if (vm != null) {
        return vm
      }
    }
    return endOfData()
  }
}
