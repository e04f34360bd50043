// Stand-in for the IDE platform's notifications: every notification shown, of any project, is kept in one list
// (the example prints it), and a link in one can be followed, which calls its listener.
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.event.HyperlinkEvent

enum class NotificationType { INFORMATION, WARNING, ERROR }

interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)

  abstract class Adapter : NotificationListener {
    override fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent) {
      if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) hyperlinkActivated(notification, event)
    }

    protected abstract fun hyperlinkActivated(notification: Notification, event: HyperlinkEvent)
  }
}

class Notification(val content: String, val type: NotificationType, var listener: NotificationListener?) {
  var isImportant = false
  var isExpired = false
    private set

  fun setListener(listener: NotificationListener?): Notification = apply { this.listener = listener }

  fun expire() { isExpired = true }

  /**
   * The project is ignored; the notification is only added to shown, never displayed.
   */
  fun notify(project: Project?) { shown.add(this) }

  /** Follows a link of the notification, as a click on it does. */
  fun activateLink(href: String) = listener?.hyperlinkUpdate(this, HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, href))

  override fun toString() = "[$type${if (isExpired) ", expired" else ""}] $content"

  companion object {
    /** Every notification shown so far, oldest first. */
    @JvmField val shown = CopyOnWriteArrayList<Notification>()
  }
}

class NotificationGroup private constructor() {
  @JvmOverloads
  fun createNotification(title: String, content: String, type: NotificationType, listener: NotificationListener? = null) =
    Notification(content, type, listener)

  companion object {
    @JvmStatic fun toolWindowGroup(displayId: String, toolWindowId: String) = NotificationGroup()
    @JvmStatic fun logOnlyGroup(displayId: String) = NotificationGroup()
  }
}

/** Shows one notification at a time: a new one expires the one shown before. */
class SingletonNotificationManager(groupId: String, private val type: NotificationType) {
  private var notification: Notification? = null

  fun notify(title: String, content: String, project: Project?, customizer: (Notification) -> Unit) {
    notification?.expire()
    notification = Notification(content, type, null).also { customizer(it); it.notify(project) }
  }

  fun clear() { notification?.expire() }
}
