package com.jetbrains.liveEdit.update

import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.liveEdit.LiveEditOptions
import javax.swing.event.HyperlinkEvent

/**
 * The notification that a debug process must restart to take the edits: its "restart" link restarts it, its
 * "enable" link turns on the restart when a hot swap fails, and restarts.
 */
internal class RestartRequiredNotificationItem(private val debugProcess: XDebugProcess) {
  @Volatile private var notification: Notification? = null

  /**
   * True only while a shown notification has not expired; false before the first notify.
   */
  fun hasActiveNotification() = notification?.isExpired == false

  fun notify(message: String) {
    // Replaces any earlier notification reference without expiring that notification.
    notification = warn(message, debugProcess, object : NotificationListener.Adapter() {
      override fun hyperlinkActivated(notification: Notification, event: HyperlinkEvent) {
        notification.expire()
        // Any other link only restarts.
        if (event.description == "enable") {
          LiveEditOptions.getInstance().isRestartIfHotSwapFailed = true
        }
        restart(debugProcess)
      }
    })
  }

  fun clear() {
    notification?.expire()
  }
}
