// Stand-in for the IDE's script debugger core: VMs, their scripts, and debug processes over a VM connection.
package org.jetbrains.debugger

import com.intellij.util.Url
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.connection.VmConnection

interface Vm {
  val scriptManager: ScriptManager
}

interface ScriptManager {
  /** Hands each script to the processor until it returns false. */
  fun forEachScript(scriptProcessor: (Script) -> Boolean)
}

/** A script of the page; sourceMapSources are the files its source map names. */
class Script(val id: String, val url: Url, @Volatile var source: String, val sourceMapSources: List<Url>)

abstract class DebugProcessImpl<C : VmConnection<*>>(session: XDebugSession, val connection: C) : XDebugProcess(session) {
  open val vm: Vm? get() = connection.vm
  open val mainVm: Vm? get() = vm

  override fun dispose() = com.intellij.openapi.util.Disposer.dispose(connection)
}
