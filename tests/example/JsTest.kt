/*
 * Exercises script hot swap with JS updates on changes, switched on by openWithJs. Tests edit
 * app.js or a mapped source, settle, and read one script's text from the page through script().
 * The notifications dump shows whether an edit was sent, refused for a syntax error or held for a
 * restart. Link commands act on a notification's links. The last test leaves the option off and
 * relies on the UpdateRunningApplication action instead.
 */
package example

import com.jetbrains.liveEdit.LiveEditOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JsTest {
  /**
   * Takes the text after the script's heading, up to whichever comes first of the next script
   * heading or the reloads line.
   */
  private fun IdeExample.script(name: String) = execute("page").substringAfter("script $name:\n").substringBefore("\nscript").substringBefore("\nreloads")

  /**
   * The option is set after openSite because openSite reloads default options.
   */
  private fun openWithJs(vararg files: Pair<String, String>) = openSite(*files).also { LiveEditOptions.getInstance().setChromeUpdateJSOnChanges(true) }

  @Test
  fun functionBodyEditIsHotSwapped() {
    val ide = openWithJs()
    ide.run("edit app.js \"Hello \" \"Hi \"")
    ide.settle()
    assertTrue(ide.script("app.js").contains("return \"Hi \" + name;"))
    assertTrue(ide.script("util.js").contains("return x * 2;"))
  }

  @Test
  fun swapsOfAFileWhileOneIsOnTheWireSendOnlyTheLatestTextAfterIt() {
    val ide = openWithJs()
    val release = java.util.concurrent.CountDownLatch(1)
    // Queues a task on the page that waits on the latch, holding later page work while the three
    // edits are made.
    ide.page!!.execute { release.await() }
    for (greeting in listOf("Hi ", "Hey ", "Yo ")) {
      ide.execute("edit app.js \"return \\\"\" \"return \\\"$greeting\"")
      Thread.sleep(200)
    }
    release.countDown()
    ide.settle()
    // Each edit puts its greeting right after the opening quote, so the final text reads Yo Hey Hi
    // Hello. Every notification naming exactly one script shows the held swaps were sent as single
    // updates.
    assertTrue(ide.script("app.js"), ide.script("app.js").contains("return \"Yo Hey Hi Hello \" + name;"))
    assertTrue(ide.execute("notifications").lines().all { it.endsWith("1 script reloaded") })
  }

  @Test
  fun aScriptLoadedTwiceIsSwappedInBothCopies() {
    // Pointing the second script tag at app.js loads it twice, so the regex must find the swapped
    // body twice.
    val ide = openWithJs("index.html" to INDEX.replace("util.js", "app.js"))
    ide.run("edit app.js \"Hello \" \"Hi \"")
    ide.settle()
    assertEquals(2, Regex("return \"Hi \" \\+ name;").findAll(ide.execute("page")).count())
  }

  @Test
  fun topLevelEditNeedsRestartAndLaterEditsWait() {
    val ide = openWithJs()
    ide.run("edit app.js \"count = 1\" \"count = 2\"")
    ide.settle()
    ide.run("edit app.js \"Hello \" \"Hi \"")
    ide.settle()
    val notifications = ide.execute("notifications")
    // Expected: one restart warning with restart and enable links, and no second notification,
    // because the later Hi edit waits behind it.
    assertTrue(notifications, notifications.startsWith("1 [WARNING] index.html: restart required") && notifications.contains("href=\"restart\"")
                              && notifications.contains("href=\"enable\"") && !notifications.contains("\n2 "))
    assertTrue(ide.script("app.js").contains("count = 1"))
    // Following the restart link brings in both pending edits, count = 2 and Hi.
    ide.run("link 1 restart")
    ide.settle()
    assertTrue(ide.script("app.js").contains("count = 2") && ide.script("app.js").contains("Hi "))
  }

  @Test
  fun restartIfHotSwapFailedRestartsAndOffersToTurnItOff() {
    val ide = openWithJs()
    // With this option on, the top-level edit restarts the page at once, and the notification's
    // disable link turns the option back off.
    LiveEditOptions.getInstance().isRestartIfHotSwapFailed = true
    ide.run("edit app.js \"count = 1\" \"count = 2\"")
    ide.settle()
    assertTrue(ide.script("app.js").contains("count = 2"))
    assertTrue(ide.execute("notifications").contains("href=\"disable\""))
    ide.run("link 1 disable")
    assertFalse(LiveEditOptions.getInstance().isRestartIfHotSwapFailed)
  }

  @Test
  fun syntaxErrorIsReportedAndNotSent() {
    val ide = openWithJs()
    ide.run("edit app.js \"count = 1\" \"count = (1\"")
    ide.settle()
    ide.run("edit app.js \"Hello \" \"Hi \"")
    ide.settle()
    assertTrue(ide.execute("notifications").contains("[WARNING] index.html: Cannot update app.js: contains syntax errors"))
    assertTrue(ide.script("app.js").contains("Hello "))
  }

  @Test
  fun fileReachingThePageThroughASourceMapNeedsRestart() {
    // bundle.js replaces util.js on the page and its source map names src/main.js, so an edit to
    // main.js reaches the page only through the map.
    val ide = openWithJs("index.html" to INDEX.replace("util.js", "bundle.js"), "bundle.js" to "function f() {}\n//# sourceMappingURL=bundle.js.map\n",
                         "bundle.js.map" to "{\"version\":3,\"sources\":[\"src/main.js\"]}", "src/main.js" to "function f() {}\n")
    ide.run("edit src/main.js \"{}\" \"{ return 1; }\"")
    ide.settle()
    assertTrue(ide.execute("notifications").contains("restart required"))
  }

  @Test
  fun withoutJsInAutoUpdateTheEditWaitsForTheUpdateAction() {
    val ide = openSite()
    ide.run("edit app.js \"Hello \" \"Hi \"")
    ide.settle()
    assertTrue(ide.script("app.js").contains("Hello "))
    ide.run("action UpdateRunningApplication")
    ide.settle()
    assertTrue(ide.script("app.js").contains("Hi "))
  }
}
