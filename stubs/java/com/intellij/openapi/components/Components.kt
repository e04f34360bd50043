// Stand-in for the IDE platform's persisted settings: a component's state is kept in a file of the config folder.
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String)

@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage>)
