/*
 * Drives HTML edits through the example IDE and reads the page back. Each test opens a fresh site,
 * applies quoted find-and-replace edits, and waits with settle for the 50 ms sync delay and the
 * page. It then checks the page text, its reload count or its highlight line. Together the tests
 * expect text, attribute and title edits in place, and a reload for new body or head children.
 * They also expect no update while a tag does not parse, and a cleared highlight after an edit.
 */
package example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HtmlTest {

  @Test
  fun textAttributeAndTitleEditsReachThePage() {
    val ide = openSite()
    ide.run("edit index.html \"<h1>Hello\" \"<h1>Hi\"", "edit index.html \"class=\\\"intro\\\"\" \"class=\\\"lead\\\"\"",
            "edit index.html \"Live page\" \"New title\"")
    ide.settle()
    val page = ide.execute("page")
    assertTrue(page, page.contains("<h1>Hi</h1>") && page.contains("<p class=\"lead\">") && page.contains("<title>New title</title>"))
    // Zero reloads: all three edits must be applied in place.
    assertEquals(0, ide.reloads())
  }

  @Test
  fun changedIdWithCssCharactersStillFindsTheElementAndSiblingsAreTold() {
    val ide = openSite()
    // The dot in the new id is a CSS selector character, and the later li edit inside this div
    // must still reach the page.
    ide.run("edit index.html \"id=\\\"main\\\"\" \"id=\\\"stock.list\\\"\"")
    ide.settle()
    ide.run("edit index.html \"<li>two\" \"<li>deux\"")
    ide.settle()
    val page = ide.execute("page")
    assertTrue(page, page.contains("<div id=\"stock.list\" class=\"box\">") && page.contains("<li>one</li>") && page.contains("<li>deux</li>"))
  }

  @Test
  fun bodyAndHeadChildrenReloadThePage() {
    val ide = openSite()
    ide.run("edit index.html \"</div>\" \"</div><p>new</p>\"")
    ide.settle()
    assertEquals(1, ide.reloads())
    ide.run("edit index.html \"<title>\" \"<meta charset=\\\"utf-8\\\"><title>\"")
    ide.settle()
    // Each structural edit adds one reload, so the count goes from 1 to 2.
    assertEquals(2, ide.reloads())
    assertTrue(ide.execute("page").contains("<meta charset=\"utf-8\">"))
  }

  @Test
  fun brokenTagWaitsUntilItParses() {
    val ide = openSite()
    ide.run("edit index.html \"<p class=\\\"intro\\\">First\" \"<p class=\\\"intro>Second\"")
    ide.settle()
    // The unclosed quote leaves the tag broken, so the page must still show the old text.
    assertFalse(ide.execute("page").contains("Second"))
    ide.run("edit index.html \"<p class=\\\"intro>\" \"<p class=\\\"intro\\\">\"")
    ide.settle()
    assertTrue(ide.execute("page").contains("<p class=\"intro\">Second <b>text</b></p>"))
  }

  @Test
  fun outerHtmlCarriesQuotedAndUnquotedValuesAndDropsEmptyOnes() {
    val ide = openSite()
    ide.run("edit index.html \"<b>\" \"<b title='a \\\"b\\\"' data-x=y lang=>\"")
    ide.settle()
    // Expected: the single-quoted value is re-quoted with &quot;, the unquoted y gets quotes, and
    // the empty lang is dropped.
    assertTrue(ide.execute("page").contains("<b title=\"a &quot;b&quot;\" data-x=\"y\">text</b>"))
  }

  @Test
  fun caretHighlightsTheTagAndAnEditHidesIt() {
    val ide = openSite()
    ide.execute("caret index.html \"<h1>\"")
    assertTrue(ide.execute("page").contains("highlighted: <h1>Hello</h1>"))
    ide.execute("caret index.html \"<li>two\"")
    assertTrue(ide.execute("page").contains("highlighted: <li>two</li>"))
    ide.run("edit index.html \"<li>two\" \"<li>zwei\"")
    ide.settle()
    assertTrue(ide.execute("page").contains("highlighted: none"))
  }
}
