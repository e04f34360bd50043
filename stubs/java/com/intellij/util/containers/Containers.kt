// Stand-in for the IDE platform's collections of com.intellij.util.containers.
package com.intellij.util.containers

import com.intellij.util.Processor
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object ContainerUtil {
  @JvmStatic fun <T> newConcurrentSet(): MutableSet<T> = ConcurrentHashMap.newKeySet()
  @JvmStatic fun isEmpty(collection: Collection<*>?) = collection == null || collection.isEmpty()
}

object EmptyIterator : Iterator<Nothing> {
  override fun hasNext() = false
  override fun next() = throw NoSuchElementException()

  @JvmStatic fun <T> getInstance(): Iterator<T> = this
}

class MostlySingularMultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableList<V>>()

  fun add(key: K, value: V) { map.getOrPut(key) { ArrayList(1) }.add(value) }
  fun isEmpty() = map.isEmpty()
  fun keySet(): Set<K> = map.keys
  fun processForKey(key: K, processor: Processor<in V>): Boolean = map[key].orEmpty().all { processor.process(it) }
}

class WeakHashMap<K, V> : java.util.WeakHashMap<K, V>()

/** A list whose elements are held weakly: a collected element drops out. */
class WeakList<T : Any> : java.util.AbstractList<T>() {
  private val refs = ArrayList<WeakReference<T>>()

  private fun alive(): List<T> {
    refs.removeAll { it.get() == null }
    return refs.mapNotNull { it.get() }
  }

  override val size: Int get() = alive().size
  override fun get(index: Int): T = alive()[index]
  override fun add(element: T): Boolean = refs.add(WeakReference(element))
  override fun removeAt(index: Int): T = alive()[index].also { refs.removeAt(index) }
}
