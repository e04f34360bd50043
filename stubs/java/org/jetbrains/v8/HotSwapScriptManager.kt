// Stand-in for the IDE's script manager that can replace a loaded script's source.
package org.jetbrains.v8

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.wip.liveEdit.ScriptLiveChangeResult

interface HotSwapScriptManager {
  fun setSourceOnRemote(script: Script, newSource: CharSequence): Promise<ScriptLiveChangeResult>
}
