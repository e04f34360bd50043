// Stand-in for the IDE's WIP Overlay domain: highlighting a node in the page.
package org.jetbrains.wip.protocol.overlay

import org.jetbrains.jsonProtocol.Request

/** Colours as "r,g,b,a". */
open class HighlightConfig(val contentColor: String, val borderColor: String)

class HighlightNode(val highlightConfig: HighlightConfig, val nodeId: Int) : Request<Any?>("Overlay.highlightNode")
