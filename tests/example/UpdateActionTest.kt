/*
 * Tests the UpdateRunningApplication action with updates on changes turned off. Edits wait until
 * the action runs. Its notification counts what was reloaded, or reports nothing to update. The
 * action's presentation text depends on whether the session runs and on whether the tab variant is
 * asked for.
 */
package example

import com.jetbrains.liveEdit.LiveEditOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch

class UpdateActionTest {
  @Test
  fun manualEditsWaitForTheUpdateActionWhichCountsThem() {
    val ide = openSite()
    LiveEditOptions.getInstance().setChromeUpdateOnChanges(false)
    ide.run("edit app.js \"Hello \" \"Hi \"", "edit util.js \"x * 2\" \"x + x\"", "edit style.css \"black\" \"red\"")
    ide.settle()
    assertTrue(ide.execute("page").contains("body { color: black; }"))
    // The HTML edit's sync timer does not fire before the click: the Update action pushes it.
    LiveEditOptions.getInstance().chromeAutoDelay = 60_000
    ide.run("edit index.html \"<h1>Hello\" \"<h1>Hi\"", "action UpdateRunningApplication")
    ide.settle()
    // Expected counts: two scripts from app.js and util.js, one stylesheet from style.css and one
    // HTML file from index.html.
    assertEquals("1 [INFORMATION] index.html: 2 scripts, 1 stylesheet, 1 HTML file reloaded", ide.execute("notifications"))
  }

  @Test
  fun nothingToUpdateAndASecondClickWhilePendingDoesNothing() {
    val ide = openSite()
    LiveEditOptions.getInstance().setChromeUpdateOnChanges(false)
    // An edit that is undone leaves the script as the page runs it.
    ide.run("edit app.js \"Hello \" \"Hi \"", "edit app.js \"Hi \" \"Hello \"")
    ide.settle()
    // The page holds the first update pending until the second click is made.
    val pageBusy = CountDownLatch(1)
    ide.page!!.execute { pageBusy.await() }
    // The second click comes while the first update is still held, and only one notification is
    // expected afterwards.
    ide.run("action UpdateRunningApplication", "action UpdateRunningApplication")
    pageBusy.countDown()
    ide.settle()
    assertEquals("1 [INFORMATION] index.html: nothing to update", ide.execute("notifications"))
  }

  @Test
  fun presentationFollowsTheSessionAndRunProfile() {
    val ide = openSite()
    LiveEditOptions.getInstance().setChromeUpdateOnChanges(false)
    assertEquals("Update Application (JavaScript): visible, enabled", ide.execute("action UpdateRunningApplication"))
    assertEquals("Update 'index.html': visible, enabled", ide.execute("action UpdateRunningApplication tab"))
    ide.execute("stop")
    // After stop the global action is hidden and disabled.
    assertEquals("Update Application (JavaScript): hidden, disabled", ide.execute("action UpdateRunningApplication"))
    // The tab variant stays visible but is disabled.
    assertEquals("Update 'index.html': visible, disabled", ide.execute("action UpdateRunningApplication tab"))
  }
}
