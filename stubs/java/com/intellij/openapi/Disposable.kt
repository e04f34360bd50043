// Stand-in for the IDE platform's Disposable: something with a lifetime that Disposer ends.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
