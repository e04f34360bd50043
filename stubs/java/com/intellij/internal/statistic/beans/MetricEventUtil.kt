// Stand-in for the IDE platform's usage metrics.
package com.intellij.internal.statistic.beans

class MetricEvent(val eventId: String, val value: Any?)

/** Adds the option's value under the id when it differs from the default bean's. */
fun <T> addBoolIfDiffers(set: MutableSet<in MetricEvent>, settingsBean: T, defaultSettingsBean: T, valueFunction: (T) -> Boolean, eventId: String) {
  val value = valueFunction(settingsBean)
  if (value != valueFunction(defaultSettingsBean)) set.add(MetricEvent(eventId, value))
}
