package example

import com.intellij.notification.Notification
import com.jetbrains.liveEdit.LiveEditOptions
import java.io.File
import java.nio.file.Files

val INDEX = """
<!DOCTYPE html>
<html>
<head>
  <title>Live page</title>
  <link rel="stylesheet" href="style.css">
  <link rel="stylesheet" href="print.css">
  <script src="app.js"></script>
  <script src="util.js"></script>
</head>
<body>
  <div id="main" class="box">
    <h1>Hello</h1>
    <p class="intro">First <b>text</b></p>
    <ul>
      <li>one</li>
      <li>two</li>
    </ul>
  </div>
</body>
</html>
""".trimStart()

/** A folder with the test page and the given files. */
fun siteFolder(vararg files: Pair<String, String>): File {
  val folder = Files.createTempDirectory("site").toFile()
  // Given files replace the default file of the same name.
  val all = mapOf("index.html" to INDEX, "style.css" to "body { color: black; }\n.box { margin: 4px; }\n",
                  "print.css" to "h1 { font-size: 20px; }\n",
                  "app.js" to "var count = 1;\nfunction greet(name) {\n  return \"Hello \" + name;\n}\n",
                  "util.js" to "function twice(x) {\n  return x * 2;\n}\n") + files
  // Nested names such as "web/page.jsp" need their folders created.
  all.forEach { (name, text) -> File(folder, name).apply { parentFile.mkdirs() }.writeText(text) }
  return folder
}

/** Opens the folder in the example, with default options, a short sync delay and no notifications yet. */
fun openSite(vararg files: Pair<String, String>): IdeExample {
  val ide = IdeExample(siteFolder(*files), Files.createTempDirectory("config").toFile())
  // Notifications are numbered from 1 in the "notifications" output, so earlier tests' ones are
  // dropped.
  Notification.shown.clear()
  // The options are application-wide, so each test starts from the defaults.
  LiveEditOptions.getInstance().loadState(LiveEditOptions())
  // A 50 ms sync delay keeps the 500 ms of settle enough.
  LiveEditOptions.getInstance().chromeAutoDelay = 50
  return ide
}

fun IdeExample.run(vararg lines: String): String = lines.joinToString("\n") { execute(it) }

/** Waits for the sync delay and the page. */
fun IdeExample.settle() = execute("wait 500")

/** How often the page has been reloaded. */
fun IdeExample.reloads() = execute("page").substringAfter("reloads: ").substringBefore('\n').toInt()
