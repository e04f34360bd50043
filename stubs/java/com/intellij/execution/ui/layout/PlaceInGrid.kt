// Stand-in for the IDE platform's places in a debugger tab.
package com.intellij.execution.ui.layout

/**
 * There are only two places here; the platform also has right and bottom.
 */
enum class PlaceInGrid { left, center }
