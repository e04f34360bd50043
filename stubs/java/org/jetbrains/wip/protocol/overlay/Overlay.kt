// Stand-in for the IDE's WIP Overlay domain: highlighting a node in the page.
package org.jetbrains.wip.protocol.overlay

import org.jetbrains.jsonProtocol.Request

/** Colours as "r,g,b,a"; the stand-in page marks the node without painting it. */
open class HighlightConfig(contentColor: String, borderColor: String)

class HighlightNode(highlightConfig: HighlightConfig, val nodeId: Int) : Request<Any?>("Overlay.highlightNode")
