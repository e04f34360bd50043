// Stand-in for the IDE platform's collector of application-wide usage metrics.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.beans.MetricEvent

abstract class ApplicationUsagesCollector {
  abstract val groupId: String
  abstract val version: Int
  abstract val metrics: Set<MetricEvent>
}
