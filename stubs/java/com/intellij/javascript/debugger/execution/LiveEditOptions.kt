// Stand-in for the IDE's JavaScript debugger side of live edit: the options it reads, and the update
// configuration of a browser debug session (AUTO when the page follows changes, else MANUAL; JS as set).
package com.intellij.javascript.debugger.execution

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.liveEdit.UpdatePolicy
import com.jetbrains.liveEdit.update.UpdateConfiguration
import com.jetbrains.liveEdit.update.UpdateConfigurationProvider

interface ILiveEditOptions {
  fun isChromeUpdateOnChanges(): Boolean
  fun isChromeUpdateJSOnChanges(): Boolean
}

/** The run configuration of a JavaScript debug session on a page. */
class JavaScriptDebugConfiguration(override val name: String) : RunProfile

class ChromeUpdateConfigurationProvider : UpdateConfigurationProvider() {
  override fun getConfiguration(debugProcess: XDebugProcess): UpdateConfiguration? {
    if (debugProcess !is ChromeDebugProcess) return null
    val options = ApplicationManager.getApplication().getService(ILiveEditOptions::class.java)
    return object : UpdateConfiguration() {
      override val policy = if (options.isChromeUpdateOnChanges()) UpdatePolicy.AUTO else UpdatePolicy.MANUAL
      override fun includeJSInAutoUpdate() = options.isChromeUpdateJSOnChanges()
      override fun restart(debugProcess: XDebugProcess) = debugProcess.session.restart()
    }
  }

  override fun isSupported(profile: RunProfile) = profile is JavaScriptDebugConfiguration
}
