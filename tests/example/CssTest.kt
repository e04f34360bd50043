/*
 * Drives an IDE example against a page with style.css and print.css to check live CSS editing.
 * Edits of a stylesheet the page uses reach only that sheet. Text with a syntax error is reported
 * and held back until it parses. Sheets linked after load, and the list after a reload, are still
 * updated. Completion candidates are previewed one by one, and cancelling restores the first
 * value.
 */
package example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CssTest {
  /**
   * The "page" output lists each sheet as "stylesheet <name>:\n<text>" with trailing whitespace
   * trimmed, so this cuts out one sheet's text up to the next stylesheet or script header.
   */
  private fun IdeExample.sheet(name: String) = execute("page").substringAfter("stylesheet $name:\n").substringBefore("\nstylesheet").substringBefore("\nscript")

  @Test
  fun autoEditReplacesOnlyThatStylesheet() {
    // other.css exists in the project, but its edit leaves the page's sheets alone; only style.css
    // changes, so one stylesheet is reported reloaded.
    val ide = openSite("other.css" to "p { color: gray; }\n")
    ide.run("edit style.css \"color: black\" \"color: red\"", "edit other.css \"gray\" \"white\"")
    ide.settle()
    assertEquals("body { color: red; }\n.box { margin: 4px; }", ide.sheet("style.css"))
    assertEquals("h1 { font-size: 20px; }", ide.sheet("print.css"))
    assertEquals("1 [INFORMATION] index.html: 1 stylesheet reloaded", ide.execute("notifications"))
  }

  @Test
  fun syntaxErrorIsReportedAndNotSent() {
    val ide = openSite()
    // Turning "color: black; }" into "color: red; }}" leaves an extra brace, so a warning is
    // raised and the page keeps black.
    ide.run("edit style.css \"color: black; }\" \"color: red; }}\"")
    ide.settle()
    assertTrue(ide.execute("notifications").contains("[WARNING] index.html: Cannot update style.css: contains syntax errors"))
    assertTrue(ide.sheet("style.css").contains("black"))
    // Removing the extra brace makes the text parse, and the pending red then reaches the page.
    ide.run("edit style.css \"}}\" \"}\"")
    ide.settle()
    assertTrue(ide.sheet("style.css").contains("red"))
  }

  @Test
  fun stylesheetAddedLaterAndListAfterNavigationAreUpdated() {
    val ide = openSite("late.css" to "p { margin: 0; }\n")
    // The wait lets the stylesheet-added event for late.css arrive before the edit, so the new
    // sheet can be matched.
    ide.run("browser link late.css", "wait 100", "edit late.css \"margin: 0\" \"margin: 2px\"")
    ide.settle()
    assertEquals("p { margin: 2px; }", ide.sheet("late.css"))
    // After a reload the sheet ids are rebuilt, and the edit must still find style.css.
    ide.run("browser reload", "wait 100", "edit style.css \"color: black\" \"color: red\"")
    ide.settle()
    assertTrue(ide.sheet("style.css").contains("red"))
  }

  @Test
  fun completionValuesArePreviewedAndCancelRestores() {
    val ide = openSite()
    // "next" moves the preview from 4px to 8px and then to 12px; "cancel" must put back 4px.
    ide.run("complete style.css \"4px\" \"8px\" \"12px\"", "next")
    assertTrue(ide.sheet("style.css").contains(".box { margin: 8px; }"))
    ide.execute("next")
    assertTrue(ide.sheet("style.css").contains(".box { margin: 12px; }"))
    ide.execute("cancel")
    assertTrue(ide.sheet("style.css").contains(".box { margin: 4px; }"))
  }
}
