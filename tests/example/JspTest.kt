/*
 * Tests JSP handling with artifacts listed in .idea/artifacts.properties, where web=web;out pairs
 * the web folder with out. An edited JSP under an artifact with an output folder is copied there,
 * and the page reloads later. JSPs with errors, JSPs in an artifact with an empty output and JSPs
 * in no artifact are neither copied nor reloaded.
 */
package example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File

class JspTest {
  @Test
  fun jspOfAnArtifactIsPackagedThenThePageReloads() {
    val ide = openSite("web/page.jsp" to "<%@ page contentType=\"text/html\" %>\n<p>Hello JSP</p>\n", ".idea/artifacts.properties" to "web=web;out\n")
    ide.run("edit web/page.jsp \"Hello\" \"Hi\"", "wait 1000")
    // After 1000 ms the file is already copied but no reload is counted; one appears after another
    // 2000 ms.
    assertEquals("<%@ page contentType=\"text/html\" %>\n<p>Hi JSP</p>\n", File(ide.project.basePath, "out/page.jsp").readText())
    assertEquals(0, ide.reloads())
    ide.execute("wait 2000")
    assertEquals(1, ide.reloads())
  }

  @Test
  fun jspWithErrorsOrOutsideAnArtifactWithOutputIsNotPackagedNorReloaded() {
    val ide = openSite("web/page.jsp" to "<p>Hello</p>\n", "other/a.jsp" to "<p>A</p>\n", "b.jsp" to "<p>B</p>\n",
                       ".idea/artifacts.properties" to "web=web;out\nother=other;\n")
    // The unclosed </p breaks page.jsp, other has an empty output part, and b.jsp lies in no
    // artifact.
    ide.run("edit web/page.jsp \"</p>\" \"</p\"", "edit other/a.jsp \"A\" \"AA\"", "edit b.jsp \"B\" \"BB\"", "wait 1000")
    assertFalse(File(ide.project.basePath, "out").exists())
    ide.run("edit web/page.jsp \"</p\" \"</p>\"", "wait 3500")
    assertEquals(listOf("page.jsp"), File(ide.project.basePath, "out").list()!!.toList())
    // Only the mended file was packaged: a file let through to packaging schedules a reload of its own.
    assertEquals(1, ide.reloads())
  }
}
