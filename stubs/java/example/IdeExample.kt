// The example that plays the IDE: it loads the plug-in from its plugin.xml into the stand-in host, opens a project
// folder, starts a browser debug session on the folder's HTML page, and carries out the user's actions, one a line
// (see the README). Its settings (editor.xml) live in a config folder, read on start and written on quit.
package example

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ide.plugins.PluginLoader
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.ChromeLocalVmConnection
import com.jetbrains.javascript.debugger.RunnerContentProvider
import org.jetbrains.wip.BrowserPage
import org.jetbrains.wip.protocol.page.Reload
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

class IdeExample(folder: File, configDir: File?) {
  val project: Project
  private val pageFile = folder.listFiles()!!.filter { it.extension == "html" }.minByOrNull { if (it.name == "index.html") "" else it.name }!!
  var page: BrowserPage? = null
    private set
  private var session: XDebugSession? = null
  private var lastProfile: JavaScriptDebugConfiguration? = null
  private val editors = HashMap<VirtualFile, Editor>()
  private var frame: JFrame? = null

  init {
    if (PluginLoader.descriptors.isEmpty()) {
      PluginLoader.configDir = configDir
      listOf("META-INF/debugger-plugin.xml", "META-INF/browsers-plugin.xml", "META-INF/plugin.xml").forEach { PluginLoader.load(it) }
    }
    project = Project(folder.canonicalPath, folder.name)
    ProjectManager.getInstance().openProjects.add(project)
    LocalFileSystem.refresh()
    onEdt { StartupActivity.POST_STARTUP_ACTIVITY.extensions.forEach { it.runActivity(project) } }
    startSession()
  }

  private fun <T> onEdt(action: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return action()
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  private fun startSession() {
    FileDocumentManager.getInstance().saveAllDocuments()
    val newPage = BrowserPage(pageFile)
    val connection = ChromeLocalVmConnection(newPage)
    val profile = JavaScriptDebugConfiguration(pageFile.name)
    val newSession = XDebugSession(project, pageFile.name)
    newSession.restarter = Runnable { onEdt { newSession.stop(); startSession() } }
    page = newPage
    session = newSession
    lastProfile = profile
    XDebuggerManager.getInstance(project).startSession(newSession) { BrowserChromeDebugProcess(it, connection) }
  }

  private fun file(name: String) = LocalFileSystem.getInstance().findFileByIoFile(File(project.basePath, name)) ?: error("no file $name")

  private fun editor(name: String): Editor =
    if (name == "elements") EditorFactory.getInstance().allEditors.last { FileDocumentManager.getInstance().getFile(it.document) is LightVirtualFile }
    else file(name).let { editors.getOrPut(it) { EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(it), project) } }

  /** The offset of the quoted text in the document, or an error. */
  private fun offset(text: CharSequence, of: String) = text.indexOf(of).also { require(it >= 0) { "no \"$of\"" } }

  private fun quoted(line: String) = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(line).map { it.groupValues[1].replace("\\n", "\n").replace("\\\"", "\"") }.toList()

  /** Carries out one action; returns what it shows. */
  fun execute(line: String): String {
    val words = line.trim().split(Regex("\\s+"))
    val args = quoted(line)
    return when (words[0]) {
      "edit" -> onEdt {
        val document = FileDocumentManager.getInstance().getDocument(file(words[1]))
        PsiManager.getInstance(project).findFile(file(words[1]))
        val start = offset(document.charsSequence, args[0])
        ApplicationManager.getApplication().runWriteAction(Computable { document.replaceString(start, start + args[0].length, args[1]) })
        PsiDocumentManager.getInstance(project).commitDocument(document)
        ""
      }
      "save" -> onEdt { FileDocumentManager.getInstance().saveAllDocuments(); "" }
      "disk" -> { val f = File(project.basePath, words[1]); f.writeText(f.readText().replaceFirst(args[0], args[1])); "" }
      "refresh" -> onEdt { LocalFileSystem.refresh(); "" }
      "caret" -> onEdt {
        val editor = editor(words[1])
        editor.caretModel.moveToOffset(offset(editor.document.charsSequence, args[0]))
        ""
      }
      "complete" -> onEdt {
        val psiFile = PsiManager.getInstance(project).findFile(file(words[1]))!!
        val element = psiFile.findElementAt(offset(psiFile.text, args[0]))
        LookupManager.getInstance(project).activeLookup = Lookup(psiFile, element, args.drop(1).map { LookupElement(it) })
        ""
      }
      "next" -> onEdt {
        val lookup = LookupManager.getInstance(project).activeLookup!!
        lookup.moveTo((lookup.items.indexOf(lookup.currentItem) + 1) % lookup.items.size)
        "showing " + lookup.currentItem!!.lookupString
      }
      "cancel" -> onEdt {
        LookupManager.getInstance(project).activeLookup!!.cancel()
        LookupManager.getInstance(project).activeLookup = null
        ""
      }
      "action" -> onEdt {
        val action = ActionManager.getInstance().getAction(words[1]) ?: error("no action ${words[1]}")
        val event = AnActionEvent(mapOf(CommonDataKeys.PROJECT to project, LangDataKeys.RUN_PROFILE to lastProfile.takeIf { words.getOrNull(2) == "tab" }),
                                  Presentation(action.templatePresentation.getText()))
        action.update(event)
        val presentation = event.presentation
        if (presentation.isVisible() && presentation.isEnabled()) action.actionPerformed(event)
        "${presentation.getText()}: " + (if (presentation.isVisible()) "visible" else "hidden") + ", " + (if (presentation.isEnabled()) "enabled" else "disabled")
      }
      "link" -> onEdt { Notification.shown[words[1].toInt() - 1].activateLink(words[2]); "" }
      "stop" -> onEdt { session?.stop(); session = null; "" }
      "start" -> onEdt { startSession(); "" }
      "unload" -> onEdt { PluginLoader.unload(words[1])?.let { "refused: $it" } ?: "unloaded ${words[1]}" }
      "page" -> { settle(); page!!.describe() }
      "browser" -> {
        val processor = (session!!.debugProcess as BrowserChromeDebugProcess).mainVm!!.commandProcessor
        if (words[1] == "reload") processor.send(Reload())
        else page!!.execute { page!!.linkStyleSheet(words[2]) { type, data -> processor.eventMap.dispatch(type, data) } }
        ""
      }
      "elements" -> onEdt { elementsText() }
      "notifications" -> Notification.shown.mapIndexed { i, n -> "${i + 1} $n" }.joinToString("\n")
      "metrics" -> ExtensionPointName.create<ApplicationUsagesCollector>("com.intellij.statistics.applicationUsagesCollector").extensions
        .joinToString("\n") { c -> c.groupId + ": " + c.metrics.map { "${it.eventId}=${it.value}" }.sorted().joinToString(", ") }
      "wait" -> { Thread.sleep(words[1].toLong()); settle(); "" }
      "quit" -> { PluginLoader.saveSettings(); "" }
      else -> "unknown action: ${words[0]}"
    }
  }

  /** Lets the UI thread and the page carry out what is queued. */
  private fun settle() = repeat(5) {
    onEdt {}
    page?.await()
  }

  /** Shows the session's debugger tab (on a screen) and returns the text of its Elements tab. */
  private fun elementsText(): String {
    val currentSession = session ?: return "no session"
    if (GraphicsEnvironment.isHeadless()) return "no screen to show the debugger tab on"
    if (currentSession.ui == null) {
      val ui = RunnerLayoutUi()
      currentSession.ui = ui
      val counter = AtomicInteger()
      RunnerContentProvider.EP_NAME.extensions.forEach { it.registerContent(ui, currentSession.debugProcess as BrowserChromeDebugProcess, counter) }
      val tabs = JTabbedPane()
      for ((id, contents) in ui.contents) {
        val inner = JTabbedPane()
        contents.forEach { (content, _) -> inner.addTab(content.displayName, content.component) }
        tabs.addTab(ui.defaults.tabs[id], inner)
      }
      frame?.dispose()
      frame = JFrame(currentSession.sessionName).apply { contentPane.add(tabs); setSize(800, 600); isVisible = true }
      (tabs.getComponentAt(0) as JTabbedPane).selectedIndex = 1
    }
    fun texts(component: Component): List<JTextComponent> =
      if (component is JTextComponent) listOf(component) else (component as? Container)?.components?.flatMap { texts(it) }.orEmpty()
    val text = texts(frame!!.contentPane).firstOrNull() ?: return "Elements: loading"
    return "Elements (" + (if (text.isEditable) "editable" else "read-only") + "):\n" + text.text
  }
}

fun main(args: Array<String>) {
  val folder = File(args.getOrNull(0) ?: ".")
  val config = File(args.getOrNull(1) ?: File(System.getProperty("user.home"), ".live-edit-example").path)
  val ide = IdeExample(folder, config)
  println("opened ${ide.project.name}; debugging ${ide.page!!.url}")
  for (line in generateSequence(::readLine)) {
    if (line.isBlank() || line.startsWith("#")) continue
    println("> $line")
    if (line.trim() == "quit") break
    val output = try { ide.execute(line) } catch (e: Exception) { "error: $e" }
    if (output.isNotEmpty()) println(output)
  }
  ide.execute("quit")
  System.exit(0)
}
