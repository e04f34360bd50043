// Stand-in for the IDE's WIP client: the VM of a page, its command processor (requests → promises) and its
// event map (protocol events → handlers).
package org.jetbrains.wip

import com.intellij.util.Url
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptManager
import org.jetbrains.debugger.Vm
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.v8.HotSwapScriptManager
import org.jetbrains.wip.liveEdit.ScriptLiveChangeResult
import org.jetbrains.wip.protocol.WipEventType
import org.jetbrains.wip.protocol.debugger.SetScriptSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface EventHandler<T> {
  fun consume(data: T, vm: WipVm)
}

class EventMap(private val vm: WipVm) {
  private val handlers = ConcurrentHashMap<WipEventType<*>, MutableList<(Any) -> Unit>>()

  @Suppress("UNCHECKED_CAST")
  fun <T> add(type: WipEventType<T>, handler: EventHandler<in T>) {
    handlers.computeIfAbsent(type) { CopyOnWriteArrayList() }.add { handler.consume(it as T, vm) }
  }

  fun <T> addMulti(handler: EventHandler<in T>, vararg types: WipEventType<out T>) = types.forEach { add(it as WipEventType<T>, handler) }

  fun addMulti(types: Array<out WipEventType<*>>, handler: (Any) -> Unit) = types.forEach { handlers.computeIfAbsent(it) { CopyOnWriteArrayList() }.add(handler) }

  internal fun dispatch(type: WipEventType<*>, data: Any) = handlers[type]?.forEach { it(data) }
}

class WipCommandProcessor internal constructor(private val page: BrowserPage, vm: WipVm) {
  val eventMap = EventMap(vm)

  /** The page carries the request out on its own thread; the events it causes reach the handlers before the reply. */
  fun <T> send(request: Request<T>): Promise<T> {
    val promise = AsyncPromise<T>()
    page.execute {
      try {
        @Suppress("UNCHECKED_CAST")
        val result = page.handle(request) { type, data -> eventMap.dispatch(type, data) } as T
        promise.setResult(result)
      }
      catch (e: Exception) {
        promise.setError(e)
      }
    }
    return promise
  }
}

open class WipVm(val page: BrowserPage) : Vm {
  val commandProcessor = WipCommandProcessor(page, this)
  val currentUrl: Url? get() = Url(page.url)

  override val scriptManager: ScriptManager = PageScriptManager()

  private inner class PageScriptManager : ScriptManager, HotSwapScriptManager {
    override fun forEachScript(scriptProcessor: (Script) -> Boolean) {
      for (script in page.scripts.toList()) if (!scriptProcessor(script)) return
    }

    override fun setSourceOnRemote(script: Script, newSource: CharSequence): Promise<ScriptLiveChangeResult> =
      commandProcessor.send(SetScriptSource(script.id, newSource.toString()))
  }
}
