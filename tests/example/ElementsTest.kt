/*
 * Checks the Elements tab of a running session. It opens the site with an added void tag and CRLF
 * line ends, then reads the tab text. It edits the page and expects the tab to follow those edits.
 * It expects a caret in the tab to highlight the matching page element, and stopping the session
 * to leave no editor open on a LightVirtualFile.
 */
package example

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.LightVirtualFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeFalse
import org.junit.Test
import java.awt.GraphicsEnvironment

class ElementsTest {
  @Test
  fun elementsTabShowsTheLiveDomHighlightsAndIsDisposedWithTheSession() {
    assumeFalse("no screen to show the debugger tab on", GraphicsEnvironment.isHeadless())
    // The CRLF ends and the added br and input check that the tab shows LF text with void tags
    // written self-closed.
    val ide = openSite("index.html" to INDEX.replace("<b>text</b>", "<b>text</b><br><input disabled>").replace("\n", "\r\n"))
    ide.run("elements", "wait 500")
    val text = ide.execute("elements")
    assertTrue(text, text.startsWith("Elements (read-only):\n<!DOCTYPE html>\n<html>") && text.contains("<h1>Hello</h1>")
                     && text.contains("<br/><input disabled/>") && text.contains("<link rel=\"stylesheet\" href=\"style.css\"/>"))
    ide.run("edit index.html \"<h1>Hello\" \"<h1>Hi\"", "edit index.html \"class=\\\"intro\\\"\" \"class=\\\"lead\\\"\"", "wait 1200")
    val changed = ide.execute("elements")
    // The expected text is derived from the first reading: the h1 gains a trailing newline and the
    // class changes.
    assertEquals(text.replace("<h1>Hello</h1>", "<h1>Hi</h1>\n").replace("<p class=\"intro\">", "<p class=\"lead\">"), changed)
    ide.execute("caret elements \"<li>two\"")
    assertTrue(ide.execute("page").contains("highlighted: <li>two</li>"))
    ide.run("stop", "wait 100")
    assertTrue(EditorFactory.getInstance().allEditors.none { FileDocumentManager.getInstance().getFile(it.document) is LightVirtualFile })
  }
}
