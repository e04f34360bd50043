// Stand-in for the IDE platform's bean serialization helper.
package com.intellij.util.xmlb

object XmlSerializerUtil {
  /** Copies every property with a getter and a setter from one bean to the other. */
  @JvmStatic fun <T : Any> copyBean(from: T, to: T) {
    for (setter in from.javaClass.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }) {
      val name = setter.name.substring(3)
      val getter = from.javaClass.methods.firstOrNull { (it.name == "get$name" || it.name == "is$name") && it.parameterCount == 0 } ?: continue
      setter.invoke(to, getter.invoke(from))
    }
  }
}
