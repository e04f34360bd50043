// Stand-in for the IDE platform's shared scheduler of delayed jobs.
package com.intellij.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object JobScheduler {
  private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "JobScheduler").apply { isDaemon = true } }

  @JvmStatic fun getScheduler(): ScheduledExecutorService = scheduler
}
