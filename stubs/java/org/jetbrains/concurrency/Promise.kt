// Stand-in for the IDE platform's promises (org.jetbrains.concurrency).
package org.jetbrains.concurrency

import com.intellij.openapi.util.ActionCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.function.Function

interface Promise<T> {
  /**
   * The fulfilled state is named FULFILLED in this stub, whereas the platform's Promise.State
   * calls it SUCCEEDED.
   */
  enum class State { PENDING, FULFILLED, REJECTED }

  val state: State
  val isSucceeded: Boolean get() = state == State.FULFILLED

  fun onSuccess(handler: Consumer<in T>): Promise<T>
  fun onError(handler: Consumer<in Throwable>): Promise<T>
  fun onProcessed(handler: Consumer<in T?>): Promise<T>
  fun <R> then(done: Function<in T, out R>): Promise<R>
  fun processed(child: AsyncPromise<*>): Promise<T>
  fun done(handler: com.intellij.util.Consumer<in T>): Promise<T> = onSuccess { handler.consume(it) }
  fun blockingGet(timeoutMillis: Int): T?
}

open class AsyncPromise<T> : Promise<T> {
  @Volatile private var result: Any? = null
  @Volatile private var error: Throwable? = null
  @Volatile final override var state = Promise.State.PENDING
    private set
  private val handlers = ArrayList<() -> Unit>()
  private val latch = CountDownLatch(1)

  fun setResult(value: T?) = settle(Promise.State.FULFILLED, value, null)
  fun setError(error: Throwable) = settle(Promise.State.REJECTED, null, error)
  fun setError(message: String) = setError(RuntimeException(message))

  private var draining = false

  private fun settle(newState: Promise.State, value: Any?, cause: Throwable?): Boolean {
    synchronized(this) {
      if (state != Promise.State.PENDING) return false
      result = value
      error = cause
      state = newState
      draining = true
    }
    latch.countDown()
    drain()
    return true
  }

  /** Runs the handlers in the order they were added, also those added while they run. */
  private fun drain() {
    while (true) {
      val handler = synchronized(this) {
        if (handlers.isEmpty()) { draining = false; return }
        handlers.removeAt(0)
      }
      handler()
    }
  }

  private fun whenSettled(handler: () -> Unit) {
    if (synchronized(this) { if (state == Promise.State.PENDING || draining) handlers.add(handler); state != Promise.State.PENDING && !draining }) handler()
  }

  @Suppress("UNCHECKED_CAST")
  private val value: T get() = result as T

  override fun onSuccess(handler: Consumer<in T>): Promise<T> = apply { whenSettled { if (state == Promise.State.FULFILLED) handler.accept(value) } }
  override fun onError(handler: Consumer<in Throwable>): Promise<T> = apply { whenSettled { if (state == Promise.State.REJECTED) handler.accept(error!!) } }
  override fun onProcessed(handler: Consumer<in T?>): Promise<T> = apply { whenSettled { handler.accept(if (state == Promise.State.FULFILLED) value else null) } }

  override fun <R> then(done: Function<in T, out R>): Promise<R> {
    val child = AsyncPromise<R>()
    whenSettled {
      if (state == Promise.State.REJECTED) child.setError(error!!)
      else try { child.setResult(done.apply(value)) } catch (e: Throwable) { child.setError(e) }
    }
    return child
  }

  @Suppress("UNCHECKED_CAST")
  override fun processed(child: AsyncPromise<*>): Promise<T> = apply {
    whenSettled { if (state == Promise.State.FULFILLED) (child as AsyncPromise<T>).setResult(value) else child.setError(error!!) }
  }

  /**
   * On timeout this stub gives null, and on rejection it throws a RuntimeException wrapping the
   * error, whereas the platform's blockingGet throws TimeoutException and ExecutionException.
   */
  override fun blockingGet(timeoutMillis: Int): T? {
    latch.await(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
    if (state == Promise.State.REJECTED) throw RuntimeException(error)
    return if (state == Promise.State.FULFILLED) value else null
  }
}

object Promises {
  @JvmStatic fun <T> rejectedPromise(): Promise<T> = rejectedPromise("rejected")
  @JvmStatic fun <T> resolvedPromise(value: T?): Promise<T> = AsyncPromise<T>().apply { setResult(value) }

  /** Done when the callback is done, rejected when it is rejected. */
  @JvmStatic fun toPromise(callback: ActionCallback): Promise<Any?> {
    val promise = AsyncPromise<Any?>()
    callback.doWhenDone { promise.setResult(null) }.doWhenRejected { promise.setError(callback.error ?: "rejected") }
    return promise
  }
}

fun <T> rejectedPromise(message: String = "rejected"): Promise<T> = AsyncPromise<T>().apply { setError(message) }

fun <T> resolvedPromise(value: T): Promise<T> = Promises.resolvedPromise(value)

fun <T> resolvedPromise(): Promise<T> = Promises.resolvedPromise(null)

/** Fulfilled with every result, in order, once all are fulfilled; rejected at the first rejection. */
fun <T> List<Promise<T>>.collectResults(): Promise<List<T>> {
  val result = AsyncPromise<List<T>>()
  val values = arrayOfNulls<Any?>(size)
  val remaining = java.util.concurrent.atomic.AtomicInteger(size)
  if (isEmpty()) result.setResult(emptyList())
  forEachIndexed { i, promise ->
    promise.onSuccess {
      values[i] = it
      @Suppress("UNCHECKED_CAST")
      if (remaining.decrementAndGet() == 0) result.setResult(values.toList() as List<T>)
    }.onError { result.setError(it) }
  }
  return result
}

@Suppress("UNCHECKED_CAST")
fun all(promises: Collection<Promise<*>>): Promise<Any?> = (promises.toList() as List<Promise<Any?>>).collectResults().then { null }

/** Loads a value once and hands the same promise to every caller until reset. */
abstract class AsyncValueLoader<T> {
  @Volatile private var promise: AsyncPromise<T>? = null

  fun get(): Promise<T> {
    synchronized(this) {
      promise?.let { return it }
      val newPromise = AsyncPromise<T>()
      promise = newPromise
      load(newPromise)
      return newPromise
    }
  }

  fun reset() = synchronized(this) { promise = null }

  protected abstract fun load(promise: AsyncPromise<T>)
}
