/*
 * Holds the live-edit settings as an application service whose properties the IDE stores in
 * editor.xml. Node and Chrome each have their own auto-update flag and delay, and both delays
 * start at the shared default. The generic accessors getAutoDelay and getUpdatePolicy read only
 * the Chrome values. getState hands back the instance itself, and loadState copies saved values
 * into it.
 */
package com.jetbrains.liveEdit;

import com.intellij.javascript.debugger.execution.ILiveEditOptions;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

@State(
  name = "LiveEditOptions",
  storages = {@Storage("editor.xml")}
)
public final class LiveEditOptions implements PersistentStateComponent<LiveEditOptions>, ILiveEditOptions {

  static final int DEFAULT_AUTO_DELAY = 600;
  private boolean nodeUpdateOnChanges = false;
  private int nodeAutoDelay = DEFAULT_AUTO_DELAY;
  private boolean chromeUpdateOnChanges = true;
  private boolean chromeUpdateJSOnChanges = false;
  private int chromeAutoDelay = DEFAULT_AUTO_DELAY;
  // Has no initializer, so it starts as false like the other unset primitive fields.
  private boolean restartIfHotSwapFailed;
  private boolean updateFilesToCompile = false;
  private boolean elementHighlighting = true;

  public static LiveEditOptions getInstance() {
    // The cast expects the service registered for ILiveEditOptions to be this class; any other
    // implementation would make it throw ClassCastException.
    return (LiveEditOptions) ApplicationManager.getApplication().getService(ILiveEditOptions.class);
  }

  @Attribute
  public boolean isNodeUpdateOnChanges() {
    return this.nodeUpdateOnChanges;
  }

  public void setNodeUpdateOnChanges(boolean selected) {
    this.nodeUpdateOnChanges = selected;
  }

  @Attribute
  public int getNodeAutoDelay() {
    return this.nodeAutoDelay;
  }

  public void setNodeAutoDelay(int delay) {
    this.nodeAutoDelay = delay;
  }

  // Returns a constant with no backing field or setter, so no value for it is stored or restored.
  public boolean isUseJBChromeExtension() {
    return false;
  }

  @Attribute
  public boolean isChromeUpdateOnChanges() {
    return this.chromeUpdateOnChanges;
  }

  public void setChromeUpdateOnChanges(boolean selected) {
    this.chromeUpdateOnChanges = selected;
  }

  @Attribute
  public boolean isChromeUpdateJSOnChanges() {
    return this.chromeUpdateJSOnChanges;
  }

  public void setChromeUpdateJSOnChanges(boolean selected) {
    this.chromeUpdateJSOnChanges = selected;
  }

  @Attribute
  public int getChromeAutoDelay() {
    return this.chromeAutoDelay;
  }

  public void setChromeAutoDelay(int delay) {
    this.chromeAutoDelay = delay;
  }

  @Attribute
  public boolean isRestartIfHotSwapFailed() {
    return this.restartIfHotSwapFailed;
  }

  public void setRestartIfHotSwapFailed(boolean selected) {
    this.restartIfHotSwapFailed = selected;
  }

  @Attribute
  public boolean isUpdateFilesToCompile() {
    return updateFilesToCompile;
  }

  public void setUpdateFilesToCompile(boolean selected) {
    updateFilesToCompile = selected;
  }

  @Attribute
  public boolean isElementHighlighting() {
    return elementHighlighting;
  }

  public void setElementHighlighting(boolean selected) {
    elementHighlighting = selected;
  }

  // Reads only the Chrome delay; nodeAutoDelay is never consulted here.
  public int getAutoDelay() {
    return chromeAutoDelay;
  }

  public UpdatePolicy getUpdatePolicy() {
    // With the defaults, chromeUpdateOnChanges is true, so the policy is AUTO until a caller
    // clears that flag.
    return chromeUpdateOnChanges ? UpdatePolicy.AUTO : UpdatePolicy.MANUAL;
  }

  @Override
  public LiveEditOptions getState() {
    // Returning this lets the serializer read the live fields directly instead of a snapshot.
    return this;
  }

  @Override
  public void loadState(@NotNull LiveEditOptions state) {
    // Copies the loaded values onto this instance, so callers already holding the service see them
    // without getting a new object.
    XmlSerializerUtil.copyBean(state, this);
  }
}
