// Stand-in for the IDE platform's run profile (a run configuration).
package com.intellij.execution.configurations

interface RunProfile {
  val name: String
}
