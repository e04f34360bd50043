/*
 * Checks that LiveEditOptions are restored from editor.xml in the config folder, and that a
 * notification link and a setter change them. The metrics command must list only the differing
 * options, and quitting must write the changed values back to the file.
 */
package example

import com.jetbrains.liveEdit.LiveEditOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

class OptionsTest {
  @Test
  fun optionsAreRestoredFromAndKeptInEditorXmlAndTheDifferingOnesReported() {
    val config = Files.createTempDirectory("config").toFile()
    File(config, "editor.xml").writeText("<application>\n  <component name=\"LiveEditOptions\" chromeUpdateJSOnChanges=\"true\" chromeAutoDelay=\"50\"/>\n</application>\n")
    val ide = IdeExample(siteFolder(), config)
    val options = LiveEditOptions.getInstance()
    assertTrue(options.isChromeUpdateJSOnChanges() && options.isChromeUpdateOnChanges() && !options.isRestartIfHotSwapFailed)
    // Nothing is listed, although the file sets JS updates and a delay of 50.
    assertEquals("js.live.edit.options: ", ide.execute("metrics"))

    ide.run("edit app.js \"count = 1\" \"count = 2\"", "wait 300", "link 1 enable")
    assertTrue(options.isRestartIfHotSwapFailed)
    options.setChromeUpdateOnChanges(false)
    assertEquals("js.live.edit.options: chrome.update.on.changes=false", ide.execute("metrics"))
    ide.execute("quit")
    val saved = File(config, "editor.xml").readText()
    assertTrue(saved, saved.contains("restartIfHotSwapFailed=\"true\"") && saved.contains("chromeUpdateOnChanges=\"false\""))
    // useJBChromeExtension was never touched, so it must not be written.
    assertFalse(saved.contains("useJBChromeExtension"))
  }
}
