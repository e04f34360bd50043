// Stand-in for the IDE platform's debugger: sessions of a project, their processes, and the topic that tells of
// processes starting and stopping.
package com.intellij.xdebugger

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

abstract class XDebugProcess(val session: XDebugSession) : Disposable {
  override fun dispose() {}
}

class XDebugSession(val project: Project, val sessionName: String) {
  lateinit var debugProcess: XDebugProcess
    internal set
  /** The session's debugger tab, once shown. */
  var ui: RunnerLayoutUi? = null
  /** Starts the session anew (set by whoever started it). */
  var restarter: Runnable? = null

  fun stop() = XDebuggerManager.getInstance(project).stopSession(this)
  fun restart() = restarter!!.run()
}

interface XDebuggerManagerListener {
  fun processStarted(debugProcess: XDebugProcess) {}
  fun processStopped(debugProcess: XDebugProcess) {}
}

class XDebuggerManager(private val project: Project) {
  val debugSessions: MutableList<XDebugSession> = CopyOnWriteArrayList()
  /**
   * The current session here is the last started session still running, whereas the platform's
   * manager tracks the active session, the one whose debugger tab is selected.
   */
  val currentSession: XDebugSession? get() = debugSessions.lastOrNull()

  fun <T> getDebugProcesses(processClass: Class<T>): List<T> = debugSessions.map { it.debugProcess }.filterIsInstance(processClass)

  fun startSession(session: XDebugSession, process: (XDebugSession) -> XDebugProcess): XDebugSession {
    session.debugProcess = process(session)
    debugSessions.add(session)
    project.messageBus.syncPublisher(TOPIC).processStarted(session.debugProcess)
    return session
  }

  fun stopSession(session: XDebugSession) {
    if (!debugSessions.remove(session)) return
    project.messageBus.syncPublisher(TOPIC).processStopped(session.debugProcess)
    session.ui?.let { Disposer.dispose(it) }
    Disposer.dispose(session.debugProcess)
  }

  companion object {
    @JvmField val TOPIC = Topic.create(XDebuggerManagerListener::class.java)
    @JvmStatic fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
  }
}
