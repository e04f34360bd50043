// Stand-in for the IDE's extension that adds contents to a JavaScript debugger tab.
package com.jetbrains.javascript.debugger;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.javascript.debugger.JavaScriptDebugProcess;
import com.intellij.openapi.extensions.ExtensionPointName;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.connection.VmConnection;

public interface RunnerContentProvider {
  ExtensionPointName<RunnerContentProvider> EP_NAME = ExtensionPointName.create("JavaScriptDebugger.runnerContentProvider");

  void registerContent(@NotNull RunnerLayoutUi ui,
                       @NotNull JavaScriptDebugProcess<? extends VmConnection> debugProcess,
                       @NotNull AtomicInteger tabIdCounter);
}
