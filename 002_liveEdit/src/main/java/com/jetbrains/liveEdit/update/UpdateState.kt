/*
 * Holds per-update bookkeeping: hot-swap tasks per script, the set of changed files, and the
 * current restart and hot-swap-failure notifications. The two notification fields are volatile, so
 * other threads see their latest value.
 */
package com.jetbrains.liveEdit.update

import com.intellij.notification.SingletonNotificationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.ContainerUtil
import gnu.trove.THashMap
import org.jetbrains.debugger.Script

internal class UpdateState {
  internal val scriptHotSwapTaskMap: MutableMap<Script, ScriptHotSwapTask> = THashMap()

  internal val modifiedFiles: MutableSet<VirtualFile> = ContainerUtil.newConcurrentSet()

  @Volatile internal var notificationItem: RestartRequiredNotificationItem? = null

  @Volatile internal var lastRestartedOnHotSwapFailedNotification: SingletonNotificationManager? = null
}
