package com.jetbrains.liveEdit

import com.google.common.collect.AbstractIterator
import com.jetbrains.debugger.wip.ChromeDebugProcess
import org.jetbrains.wip.WipVm

class ActiveVmIterator2(private val processes: List<ChromeDebugProcess>) : AbstractIterator<WipVm>() {
  private var index = 0

  override fun computeNext(): WipVm? {
    // Ends iteration through endOfData() after the last process; the final return null is never
    // reached.
    while (if (index != processes.size) true else return endOfData()) {
      // Skips processes whose vm is null or not a WipVm, advancing index either way.
      val vm = processes[index++].connection.vm as? WipVm
      if (vm != null) {
        return vm
      }
    }
    return null
  }
}
