// Stand-in for the IDE platform's application: services from plugin.xml, the UI thread, pooled threads,
// and read/write actions under one model lock.
package com.intellij.openapi.application

import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.MessageBus
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantLock
import javax.swing.SwingUtilities

class Application : Disposable {
  val messageBus = MessageBus()
  val isUnitTestMode: Boolean get() = java.lang.Boolean.getBoolean("idea.is.unit.test")
  private val pool = Executors.newCachedThreadPool { Thread(it, "ApplicationPool").apply { isDaemon = true } }
  internal val lock = ReentrantLock()

  fun <T> getService(serviceClass: Class<T>): T = PluginLoader.getService(serviceClass)

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit {
    try { runnable.run() } catch (e: Throwable) { e.printStackTrace() }
  }

  fun <T> runReadAction(computable: Computable<T>): T {
    lock.lock()
    try { return computable.compute() } finally { lock.unlock() }
  }

  /**
   * Reads and writes share one reentrant lock here, so read actions also exclude each other,
   * unlike the platform, where read actions run together and only write actions exclude.
   */
  fun <T> runWriteAction(computable: Computable<T>): T = runReadAction(computable)

  fun assertReadAccessAllowed() {
    if (!lock.isHeldByCurrentThread) System.err.println("ERROR: read access is allowed in a read action only")
  }

  override fun dispose() {}
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic fun getApplication() = application
}

class AccessToken internal constructor() {
  fun finish() = ApplicationManager.getApplication().lock.unlock()
}

object ReadAction {
  @JvmStatic fun start(): AccessToken {
    ApplicationManager.getApplication().lock.lock()
    return AccessToken()
  }

  @JvmStatic fun <E : Throwable> run(action: Runnable) {
    ApplicationManager.getApplication().runReadAction(Computable { action.run() })
  }
}

fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable(action))
