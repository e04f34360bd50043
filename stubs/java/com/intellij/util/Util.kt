// Stand-in for the IDE platform's com.intellij.util: small collections, callbacks, alarms (delayed requests).
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class SmartList<T> : ArrayList<T> {
  constructor() : super(1)
  constructor(element: T) : super(1) { add(element) }
}

fun interface Processor<T> {
  fun process(t: T): Boolean
}

fun interface Consumer<T> {
  fun consume(t: T)
}

object ArrayUtil {
  @JvmStatic fun <T> contains(o: T, array: Array<out T>) = array.contains(o)
}

object PlatformUtils {
  /** The host here is a plain platform, no product of its own. */
  @JvmStatic fun isWebStorm() = false
}

/** A URL of a page or script, compared by its text. */
class Url(private val spec: String) {
  fun toExternalForm() = spec
  override fun equals(other: Any?) = other is Url && other.spec == spec
  override fun hashCode() = spec.hashCode()
  override fun toString() = spec
}

object DocumentUtil {
  @JvmStatic fun writeInRunUndoTransparentAction(runnable: Runnable) {
    CommandProcessor.getInstance().runUndoTransparentAction {
      ApplicationManager.getApplication().runWriteAction(Computable { runnable.run() })
    }
  }
}

private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "Alarm").apply { isDaemon = true } }

/** Runs requests after a delay, on a pooled thread or on the UI thread; cancelled with its parent. */
open class Alarm(private val threadToUse: ThreadToUse, parent: Disposable?) : Disposable {
  enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private val requests = LinkedHashMap<Runnable, ScheduledFuture<*>>()

  init {
    if (parent != null) Disposer.register(parent, this)
  }

  fun addRequest(request: Runnable, delayMillis: Int) = synchronized(requests) {
    // A request already queued for the same runnable is cancelled and replaced; the platform's
    // Alarm keeps both and runs each.
    requests[request]?.cancel(false)
    requests[request] = scheduler.schedule({
      synchronized(requests) { requests.remove(request) }
      if (threadToUse == ThreadToUse.SWING_THREAD) ApplicationManager.getApplication().invokeLater(request)
      else ApplicationManager.getApplication().executeOnPooledThread(request)
    }, delayMillis.toLong(), TimeUnit.MILLISECONDS)
  }

  fun cancelRequest(request: Runnable) = synchronized(requests) { requests.remove(request)?.cancel(false) != null }

  fun cancelAllRequests() = synchronized(requests) {
    requests.values.forEach { it.cancel(false) }
    requests.clear()
  }

  override fun dispose() {
    cancelAllRequests()
  }
}

/** One task on the UI thread: a request made while one is pending keeps the pending one. */
class SingleAlarm(private val task: Runnable, private val delay: Int) : Alarm(ThreadToUse.SWING_THREAD, null) {
  private val pending = java.util.concurrent.atomic.AtomicBoolean()
  private val run = Runnable { pending.set(false); task.run() }

  @JvmOverloads
  fun request(forceRun: Boolean = false) {
    if (forceRun) {
      cancelAllRequests()
      pending.set(true)
      addRequest(run, 0)
    }
    else if (pending.compareAndSet(false, true)) {
      addRequest(run, delay)
    }
  }
}
