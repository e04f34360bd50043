/*
 * Checks how files changed on disk, rather than saved from the editor, reach the page.
 * changeOnDisk writes the file, refreshes and waits, and the test then counts page reloads: a
 * change to a file the page uses reloads it once, and a change to an unused file does nothing.
 * With two sessions open, each session's page reloads on its own. A file-watcher source (.less)
 * only updates its compiled .css, and so reloads the page, once the compile option is on.
 */
package example

import com.jetbrains.liveEdit.LiveEditOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class DiskTest {

  /**
   * The 300 ms wait gives the refresh and the reload time to finish before the count is read.
   */
  private fun IdeExample.changeOnDisk(file: String, old: String, new: String) = run("disk $file \"$old\" \"$new\"", "refresh", "wait 300")

  @Test
  fun filesChangedOnDiskNotBySaveReloadThePagesThatUseThem() {
    val ide = openSite("other.css" to "p { color: gray; }\n")
    // A change saved from the editor is already live, so the refresh after save must not reload:
    // the count stays 0.
    ide.run("edit style.css \"black\" \"red\"", "save", "refresh", "wait 300")
    assertEquals(0, ide.reloads())
    ide.changeOnDisk("style.css", "red", "navy")
    assertEquals(1, ide.reloads())
    ide.changeOnDisk("app.js", "Hello", "Bye")
    ide.changeOnDisk("index.html", "<h1>Hello", "<h1>Disk")
    // app.js and index.html are both used by the page, so each adds one reload: 1 + 2 = 3.
    assertEquals(3, ide.reloads())
    ide.changeOnDisk("other.css", "gray", "white")
    // other.css is not used by the page, so the count stays at 3.
    assertEquals(3, ide.reloads())
    val page = ide.execute("page")
    assertTrue(page, page.contains("color: navy") && page.contains("Bye") && page.contains("<h1>Disk</h1>"))
    // A second session on the page: each session reloads its own page.
    val first = ide.page!!
    // Starts a second session on the same page. The app.js change must reload both pages: the
    // first goes from 3 to 4 and the new one from 0 to 1.
    ide.execute("start")
    ide.changeOnDisk("app.js", "Bye", "Ciao")
    val secondReloads = ide.reloads()
    // Waits until the first page's thread has run every pending request, so its reloadCount
    // already includes this reload.
    first.await()
    assertEquals(listOf(4, 1), listOf(first.reloadCount, secondReloads))
  }

  @Test
  fun fileWatcherTasksRunOnlyWithTheCompileOption() {
    // The page links theme.css in place of print.css, and the watcher settings map less to css.
    val ide = openSite("index.html" to INDEX.replace("print.css", "theme.css"), "theme.less" to "a { color: black; }\n",
                       "theme.css" to "a { color: black; }\n", ".idea/watchers.properties" to "less=css\n")
    ide.changeOnDisk("theme.less", "black", "green")
    // With the compile option off, the change to theme.less leaves the compiled theme.css
    // untouched on disk.
    assertEquals("a { color: black; }\n", File(ide.project.basePath, "theme.css").readText())
    LiveEditOptions.getInstance().isUpdateFilesToCompile = true
    ide.changeOnDisk("theme.less", "green", "blue")
    // Once the option is on, the less change updates theme.css, which reloads the page once, and
    // the page then shows blue.
    assertEquals(1, ide.reloads())
    assertTrue(ide.execute("page").contains("a { color: blue; }"))
  }
}
