// Stand-in for the IDE platform's small utilities of com.intellij.openapi.util: keys and user data,
// the disposer tree, action callbacks, text ranges.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

class Key<T>(private val name: String) {
  fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)
  fun set(holder: UserDataHolder?, value: T?) = holder?.putUserData(this, value)
  fun isIn(holder: UserDataHolder?): Boolean = get(holder) != null
  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}

/** Parent → children lifetimes: disposing a parent disposes its children first, newest first. */
object Disposer {
  private val tree = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()

  @JvmStatic fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }

  /**
   * Nothing checks whether the parent is already disposed, so a child registered afterwards is
   * never disposed. The platform refuses such a registration.
   */
  @JvmStatic fun register(parent: Disposable, child: Disposable) = synchronized(tree) {
    tree.getOrPut(parent) { ArrayList() }.add(child)
    parents[child] = parent
  }

  /**
   * Every call runs dispose() again, even on an object that is already disposed. The platform's
   * Disposer skips objects it has already disposed.
   */
  @JvmStatic fun dispose(disposable: Disposable) {
    val children = synchronized(tree) {
      parents.remove(disposable)?.let { tree[it]?.remove(disposable) }
      tree.remove(disposable)
    }
    children?.reversed()?.forEach { dispose(it) }
    disposable.dispose()
  }
}

fun interface Computable<T> {
  fun compute(): T
}

fun interface Condition<T> {
  fun value(t: T): Boolean
}

interface Segment {
  val startOffset: Int
  val endOffset: Int
}

open class TextRange(override val startOffset: Int, override val endOffset: Int) : Segment {
  override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
  override fun hashCode() = startOffset * 31 + endOffset
  override fun toString() = "($startOffset,$endOffset)"
}

/** Done once `count` parts are done; rejected as soon as one part is. */
class ActionCallback @JvmOverloads constructor(count: Int = 1) {
  private var remaining = count
  private val doneRunnables = ArrayList<Runnable>()
  private val rejectedRunnables = ArrayList<Runnable>()
  var isDone = false
    private set
  var isRejected = false
    private set
  var error: String? = null
    private set

  fun setDone() {
    val run = synchronized(this) {
      if (isDone || isRejected || --remaining > 0) return
      isDone = true
      ArrayList(doneRunnables)
    }
    run.forEach { it.run() }
  }

  fun setRejected() = reject(null)

  fun reject(message: String?) {
    val run = synchronized(this) {
      if (isDone || isRejected) return
      isRejected = true
      error = message
      ArrayList(rejectedRunnables)
    }
    run.forEach { it.run() }
  }

  fun doWhenDone(runnable: Runnable): ActionCallback {
    if (synchronized(this) { if (!isDone) doneRunnables.add(runnable); isDone }) runnable.run()
    return this
  }

  fun doWhenRejected(runnable: Runnable): ActionCallback {
    if (synchronized(this) { if (!isRejected) rejectedRunnables.add(runnable); isRejected }) runnable.run()
    return this
  }

  fun createSetDoneRunnable() = Runnable { setDone() }
}
