// Stand-in for the IDE platform's logger: warnings and errors go to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun warn(message: String) = System.err.println("WARN [$category] $message")
  fun warn(t: Throwable) = System.err.println("WARN [$category] $t")
  fun error(message: String) = System.err.println("ERROR [$category] $message")

  @JvmOverloads
  fun assertTrue(value: Boolean, message: String = "assertion failed"): Boolean {
    if (!value) error(message)
    return value
  }

  companion object {
    @JvmStatic fun getInstance(aClass: Class<*>) = Logger(aClass.simpleName)
  }
}
