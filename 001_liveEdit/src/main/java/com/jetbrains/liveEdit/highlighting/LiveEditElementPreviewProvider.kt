package com.jetbrains.liveEdit.highlighting

import com.intellij.openapi.util.Key

/**
 * Files without the key are highlighted by the default executor.
 */
object LiveEditElementPreviewProvider {
  /** A file that highlights its tags its own way (the Elements tab) carries its executor under this key. */
  @JvmField val CUSTOM_HIGHLIGHT_EXECUTOR_KEY = Key.create<ElementHighlightExecutor>("liveEdit.customHighlightExecutor")
}
