package com.jetbrains.liveEdit.update

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.liveEdit.UpdatePolicy

/** How a debug process takes live edits. */
abstract class UpdateConfiguration {
  /**
   * Decides whether edits are pushed as they are made, kept for the Update action, or not taken.
   */
  abstract val policy: UpdatePolicy

  /** Whether an AUTO update pushes scripts too, or leaves them for the Update action. */
  abstract fun includeJSInAutoUpdate(): Boolean

  /** The text that is sent for a script's source. */
  open fun preprocessSource(source: CharSequence): CharSequence = source

  abstract fun restart(debugProcess: XDebugProcess)
}

/** Given by a debugger for the debug processes it runs. */
abstract class UpdateConfigurationProvider {
  /**
   * Null when this provider has no configuration for the process.
   */
  abstract fun getConfiguration(debugProcess: XDebugProcess): UpdateConfiguration?

  abstract fun isSupported(profile: RunProfile): Boolean

  companion object {
    /**
     * Providers registered under this name are looked up for each debug process.
     */
    @JvmField val EP_NAME = ExtensionPointName.create<UpdateConfigurationProvider>("com.jetbrains.liveEdit.updateConfigurationProvider")
  }
}
