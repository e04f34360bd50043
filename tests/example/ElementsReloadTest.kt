package example

import org.junit.Assert.assertEquals
import org.junit.Assume.assumeFalse
import org.junit.BeforeClass
import org.junit.Test
import java.awt.GraphicsEnvironment

/** Runs in a JVM of its own (see the pom), so the queue reads the lowered task limit. */
class ElementsReloadTest {
  companion object {
    @BeforeClass @JvmStatic
    fun lowerTheTaskLimit() {
      // The limit of 2 tasks is set before the queue reads the property.
      System.setProperty("idea.live.edit.max.tasks", "2")
    }
  }

  @Test
  fun pastTheTaskLimitTheWholeTextIsReloaded() {
    assumeFalse(GraphicsEnvironment.isHeadless())
    val ide = openSite()
    ide.run("elements", "wait 500")
    val text = ide.execute("elements")
    ide.run("edit index.html \"<h1>Hello\" \"<h1>Hi\"", "wait 1200")
    // Past the limit the whole text is reloaded. Unlike an incremental update (see ElementsTest),
    // this adds no line break after the node.
    assertEquals(text.replace("<h1>Hello</h1>", "<h1>Hi</h1>"), ide.execute("elements"))
  }
}
