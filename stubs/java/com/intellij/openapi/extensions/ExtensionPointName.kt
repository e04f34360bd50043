// Stand-in for the IDE platform's extension point: its extensions are those the loaded plugin.xml files register.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginLoader

class ExtensionPointName<T : Any>(val name: String) {
  val extensions: List<T> get() = PluginLoader.getExtensions(name)

  fun <V : T> findExtension(instanceOf: Class<V>): V? = extensions.filterIsInstance(instanceOf).firstOrNull()

  companion object {
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
