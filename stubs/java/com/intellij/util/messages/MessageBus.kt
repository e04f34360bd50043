// Stand-in for the IDE platform's message bus: topics, connections, and publishers that call every subscriber.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>) {
  companion object {
    @JvmStatic fun <L : Any> create(listenerClass: Class<L>) = Topic(listenerClass)
  }
}

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  @JvmOverloads
  fun connect(parent: Disposable? = null): MessageBusConnection = MessageBusConnection(this).also { if (parent != null) Disposer.register(parent, it) }

  internal fun add(topic: Topic<*>, handler: Any) = subscribers.add(topic to handler)
  internal fun remove(handler: Any) = subscribers.removeAll { it.second === handler }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance null
      for ((t, handler) in subscribers) {
        if (t !== topic) continue
        try { method.invoke(handler, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
      }
      null
    } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val handlers = ArrayList<Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    handlers.add(handler)
    bus.add(topic, handler)
  }

  override fun dispose() = handlers.forEach { bus.remove(it) }
}
