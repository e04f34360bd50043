/*
 * Reports, as application-level usage statistics, which of three live-edit boolean options differ
 * from their defaults, by comparing the shared current options against a freshly constructed
 * default instance.
 */
package com.jetbrains.liveEdit;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventUtilKt;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class LiveEditOptionsUsagesCollector extends ApplicationUsagesCollector {
  @NotNull
  public String getGroupId() {
    return "js.live.edit.options";
  }

  public int getVersion() {
    return 2;
  }

  @NotNull
  public Set<MetricEvent> getMetrics() {
    final LiveEditOptions options = LiveEditOptions.getInstance();
    final Set<MetricEvent> metrics = new HashSet<MetricEvent>();
    final LiveEditOptions defaultOpts = new LiveEditOptions();
    // Each call adds an event under the given name only when the getter's value on the current
    // options differs from the default one, so an unchanged setup yields an empty set.
    MetricEventUtilKt.addBoolIfDiffers(metrics, options, defaultOpts, (opt) -> {
      return opt.isUseJBChromeExtension();
    }, "use.chrome.extension");
    MetricEventUtilKt.addBoolIfDiffers(metrics, options, defaultOpts, (opt) -> {
      return opt.isChromeUpdateOnChanges();
    }, "chrome.update.on.changes");
    MetricEventUtilKt.addBoolIfDiffers(metrics, options, defaultOpts, (opt) -> {
      return opt.isNodeUpdateOnChanges();
    }, "node.update.on.changes");

    return metrics;
  }
}
