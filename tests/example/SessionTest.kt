/*
 * Checks that edits reach the page only while the session runs. An edit made right after stop is
 * never applied, a later edit after start is applied, and isOperable follows each switch.
 */
package example

import com.jetbrains.liveEdit.LiveEditManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest {
  @Test
  fun editsReachThePageOnlyWhileTheSessionRuns() {
    val ide = openSite()
    assertTrue(LiveEditManager.getInstance().isOperable(ide.project))
    ide.run("edit index.html \"Hello\" \"Hi\"")
    ide.settle()
    assertTrue(ide.execute("page").contains("<h1>Hi</h1>"))

    ide.run("stop", "edit index.html \"Hi\" \"Hey\"")
    assertFalse(LiveEditManager.getInstance().isOperable(ide.project))
    ide.settle()
    assertFalse(ide.execute("page").contains("Hey"))

    ide.run("start", "edit index.html \"Hey\" \"Yo\"")
    assertTrue(LiveEditManager.getInstance().isOperable(ide.project))
    ide.settle()
    assertTrue(ide.execute("page").contains("<h1>Yo</h1>"))
  }
}
