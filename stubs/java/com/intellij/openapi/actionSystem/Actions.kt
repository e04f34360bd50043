// Stand-in for the IDE platform's actions: registered actions, their presentation, and the event with its data context.
package com.intellij.openapi.actionSystem

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project
import javax.swing.Icon

class DataKey<T>

object CommonDataKeys {
  @JvmField val PROJECT = DataKey<Project>()
}

object LangDataKeys {
  @JvmField val RUN_PROFILE = DataKey<RunProfile>()
}

class Presentation(private var text: String?) {
  private var visible = true
  private var enabled = true

  fun getText() = text
  fun setText(value: String?) { text = value }
  fun isVisible() = visible
  fun setVisible(value: Boolean) { visible = value }
  fun isEnabled() = enabled
  fun setEnabled(value: Boolean) { enabled = value }

  fun setEnabledAndVisible(value: Boolean) {
    enabled = value
    visible = value
  }
}

class AnActionEvent(private val data: Map<DataKey<*>, Any?>, val presentation: Presentation) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

abstract class AnAction(text: String?, val description: String?, val icon: Icon?) {
  val templatePresentation = Presentation(text)

  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
}

class ActionManager {
  private val factories = LinkedHashMap<String, () -> AnAction>()
  private val actions = HashMap<String, AnAction>()

  /**
   * A repeated id replaces the factory here, but an action already made stays cached, while the
   * platform reports the id as already taken.
   */
  fun register(id: String, factory: () -> AnAction) { factories[id] = factory }

  fun getAction(id: String): AnAction? = actions[id] ?: factories[id]?.invoke()?.also { actions[id] = it }

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance() = instance
  }
}
