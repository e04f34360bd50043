package com.jetbrains.liveEdit.elementsInspector

import org.jetbrains.wip.protocol.overlay.HighlightConfig

/** The colours of a highlighted node: a translucent blue content box with a yellow border. */
class DefaultHighlightConfig : HighlightConfig("111,168,220,0.66", "255,229,153,0.66")
