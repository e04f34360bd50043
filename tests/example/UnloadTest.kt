/*
 * Checks that while a session runs, unloading JavaScriptDebugger or the live edit plugin is
 * refused with the given reason. Browsers still unloads, and after stop JavaScriptDebugger
 * unloads.
 */
package example

import org.junit.Assert.assertEquals
import org.junit.Test

class UnloadTest {
  @Test
  fun pluginsWithLiveEditExtensionsStayWhileALiveEditSessionRuns() {
    val ide = openSite()
    val refused = "refused: Plugin is not unload-safe because of the started debug session with live edit extension"
    assertEquals(refused, ide.execute("unload JavaScriptDebugger"))
    assertEquals(refused, ide.execute("unload com.jetbrains.liveEdit"))
    assertEquals("unloaded Browsers", ide.execute("unload Browsers"))
    ide.execute("stop")
    assertEquals("unloaded JavaScriptDebugger", ide.execute("unload JavaScriptDebugger"))
  }
}
