// Stand-in for the IDE platform's plugin host: loads plugin.xml descriptors from the class path and gives out
// their services (made on first use, constructor arguments being services, settings read from the config
// folder), extensions, application listeners and actions; unloads a plugin when no listener vetoes it.
package com.intellij.ide.plugins

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.util.messages.Topic
import com.intellij.util.xmlb.annotations.Attribute
import org.w3c.dom.Element
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

interface IdeaPluginDescriptor {
  val pluginId: String
}

class IdeaPluginDescriptorImpl(override val pluginId: String) : IdeaPluginDescriptor {
  /** Extension point name → the extension elements this plugin registers there. */
  val extensions: MutableMap<String, MutableList<Any>>? = LinkedHashMap()
  internal val services = LinkedHashMap<String, String>()
  internal val listeners = ArrayList<Any>()
  internal val actions = ArrayList<String>()
}

class CannotUnloadPluginException(message: String) : Exception(message)

interface DynamicPluginListener {
  fun checkUnloadPlugin(pluginDescriptor: IdeaPluginDescriptor) {}

  companion object {
    @JvmField val TOPIC = Topic.create(DynamicPluginListener::class.java)
  }
}

object PluginLoader {
  val descriptors: MutableList<IdeaPluginDescriptorImpl> = java.util.concurrent.CopyOnWriteArrayList()
  private val instances = ConcurrentHashMap<Any, Any>()
  /** Folder of the settings files (`editor.xml`, …); null keeps the defaults and saves nothing. */
  var configDir: File? = null

  fun load(resource: String): IdeaPluginDescriptorImpl {
    val stream = javaClass.classLoader.getResourceAsStream(resource) ?: error("no $resource")
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).documentElement
    val descriptor = IdeaPluginDescriptorImpl(root.child("id")!!.textContent.trim())
    for (extensions in root.children("extensions")) {
      val namespace = extensions.getAttribute("defaultExtensionNs")
      for (extension in extensions.children(null)) {
        val ep = "$namespace.${extension.tagName}"
        // Only applicationService declarations get special handling here; every other extension,
        // project services included, is only collected.
        if (ep == "com.intellij.applicationService") {
          val implementation = extension.getAttribute("serviceImplementation")
          descriptor.services[extension.getAttribute("serviceInterface").ifEmpty { implementation }] = implementation
        }
        else {
          descriptor.extensions!!.getOrPut(ep) { ArrayList() }.add(extension)
        }
      }
    }
    descriptors.add(descriptor)
    for (listener in root.children("applicationListeners").flatMap { it.children("listener") }) {
      val topic = Class.forName(listener.getAttribute("topic")).getField("TOPIC").get(null) as Topic<Any>
      val handler = create(Class.forName(listener.getAttribute("class")))
      descriptor.listeners.add(handler)
      ApplicationManager.getApplication().messageBus.connect().subscribe(topic, handler)
    }
    for (action in root.children("actions").flatMap { it.children("action") }) {
      descriptor.actions.add(action.getAttribute("id"))
      ActionManager.getInstance().register(action.getAttribute("id")) { create(Class.forName(action.getAttribute("class"))) as AnAction }
    }
    return descriptor
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T {
    // This stub throws for a service that no plugin registers, unlike the platform, whose
    // getService gives null.
    val implementation = descriptors.firstNotNullOfOrNull { it.services[serviceClass.name] } ?: error("no service ${serviceClass.name}")
    return instances.computeIfAbsent(serviceClass.name) { create(Class.forName(implementation)).also { loadSettings(it) } } as T
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getExtensions(ep: String): List<T> =
    descriptors.flatMap { it.extensions!![ep].orEmpty() }.map { element ->
      instances.computeIfAbsent(element) { create(Class.forName((element as Element).getAttribute("implementation"))) } as T
    }

  /** Returns null when unloaded, else the reason a listener gave for refusing. */
  fun unload(pluginId: String): String? {
    val descriptor = descriptors.firstOrNull { it.pluginId == pluginId } ?: return "no plugin $pluginId"
    try {
      ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC).checkUnloadPlugin(descriptor)
    }
    catch (e: java.lang.reflect.UndeclaredThrowableException) {
      return (e.undeclaredThrowable as CannotUnloadPluginException).message
    }
    // This stub drops only the descriptor, so its services, listeners and actions stay alive,
    // whereas the platform disposes and unregisters them on unload.
    descriptors.remove(descriptor)
    return null
  }

  /** Makes an object from its only constructor, handing it the services that constructor takes. */
  private fun create(aClass: Class<*>): Any {
    val constructor = aClass.declaredConstructors.minByOrNull { it.parameterCount }!!
    constructor.isAccessible = true
    return constructor.newInstance(*constructor.parameterTypes.map { getService(it) }.toTypedArray())
  }

  private fun settingsFile(component: Any): Pair<File, String>? {
    val state = component.javaClass.getAnnotation(State::class.java) ?: return null
    return File(configDir ?: return null, state.storages[0].value) to state.name
  }

  @Suppress("UNCHECKED_CAST")
  private fun loadSettings(component: Any) {
    val (file, name) = settingsFile(component) ?: return
    if (!file.exists()) return
    val element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
      .children("component").firstOrNull { it.getAttribute("name") == name } ?: return
    val state = component.javaClass.getDeclaredConstructor().newInstance()
    for (setter in state.javaClass.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }) {
      val value = element.getAttribute(setter.name.substring(3).replaceFirstChar { it.lowercase() }).ifEmpty { continue }
      // Each setter whose parameter is not an int gets a boolean here, while the platform's
      // serializer also handles strings and other types.
      setter.invoke(state, if (setter.parameterTypes[0] == Int::class.javaPrimitiveType) value.toInt() else value.toBoolean())
    }
    (component as PersistentStateComponent<Any>).loadState(state)
  }

  /** Writes each persistent service's state, as the attributes of its getters marked @Attribute. */
  fun saveSettings() {
    for (component in instances.values) {
      val (file, name) = settingsFile(component) ?: continue
      val state = (component as PersistentStateComponent<*>).getState() ?: continue
      // This stub writes only @Attribute getters, sorted by name, as attributes of one element,
      // while the platform's serializer also writes plain public properties as option elements.
      val attributes = state.javaClass.methods.filter { it.isAnnotationPresent(Attribute::class.java) }.sortedBy { it.name }.joinToString("") {
        " " + it.name.removePrefix("get").removePrefix("is").replaceFirstChar { c -> c.lowercase() } + "=\"" + it.invoke(state) + "\""
      }
      file.parentFile.mkdirs()
      file.writeText("<application>\n  <component name=\"$name\"$attributes/>\n</application>\n")
    }
  }

  private fun Element.children(tag: String?): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private fun Element.child(tag: String) = children(tag).firstOrNull()
}
