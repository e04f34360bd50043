/*
 * Reports the live-edit options as usage statistics under the group "js.live.edit.options".
 * getMetrics reads the application-wide options and compares three boolean settings against a
 * freshly constructed instance, so that only settings changed by the user produce events.
 */
package com.jetbrains.liveEdit;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventUtilKt;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LiveEditOptionsUsagesCollector extends ApplicationUsagesCollector {
  @NotNull
  @Override
  public String getGroupId() {
    return "js.live.edit.options";
  }

  @Override
  public int getVersion() {
    return 2;
  }

  @NotNull
  @Override
  public Set<MetricEvent> getMetrics() {
    final LiveEditOptions state = LiveEditOptions.getInstance();
    final Set<MetricEvent> result = new HashSet<MetricEvent>();
    // A new instance carries the default values and serves as the baseline. A setting equal to its
    // default adds nothing, so an untouched configuration yields an empty set.
    final LiveEditOptions defaultState = new LiveEditOptions();

    MetricEventUtilKt.addBoolIfDiffers(result, state, defaultState, o -> o.isUseJBChromeExtension(), "use.chrome.extension");
    MetricEventUtilKt.addBoolIfDiffers(result, state, defaultState, o -> o.isChromeUpdateOnChanges(), "chrome.update.on.changes");
    MetricEventUtilKt.addBoolIfDiffers(result, state, defaultState, o -> o.isNodeUpdateOnChanges(), "node.update.on.changes");

    return result;
  }
}
