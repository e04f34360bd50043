// Stand-in for the IDE's WIP Debugger domain: replacing a script's source.
package org.jetbrains.wip.protocol.debugger

import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.liveEdit.ScriptLiveChangeResult

class SetScriptSource(val scriptId: String, val scriptSource: String) : Request<ScriptLiveChangeResult>("Debugger.setScriptSource")
