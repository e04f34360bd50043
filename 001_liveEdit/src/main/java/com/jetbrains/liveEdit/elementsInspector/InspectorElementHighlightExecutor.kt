/*
 * Highlights in the browser the DOM node that matches an XmlTag of the inspector's document, and
 * hides that highlight, by sending protocol commands through the view's command processor;
 * highlighting is only attempted on local Chrome VM connections.
 */
package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import com.jetbrains.debugger.wip.ChromeLocalVmConnection
import com.jetbrains.liveEdit.highlighting.ElementHighlightExecutor
import java.lang.ref.WeakReference
import org.jetbrains.wip.protocol.dom.HideHighlight
import org.jetbrains.wip.protocol.overlay.HighlightNode

internal class InspectorElementHighlightExecutor(private val view: ElementsView) : ElementHighlightExecutor() {
    override fun doHighlight(project: Project, tag: XmlTag) {
        lastHighlightedTagRef = WeakReference(tag)

        val node = tag.node
        // A node matches when its range marker ends where the tag's text ends; the first such
        // entry met while iterating the map is highlighted.
        val endOffset = node.startOffset + tag.textLength
        view.nodeIdToRangeMarker.forEachEntry { key, rangeMarker ->
            if (rangeMarker.endOffset == endOffset) {
                view.commandProcessor!!.send(HighlightNode(DefaultHighlightConfig(), key))

                // Stop at the first matching node
                return@forEachEntry false
            }
            true
        }
    }

    override fun isHighlightingNeed(): Boolean {
        // Other connection types never get a highlight.
        return super.isHighlightingNeed() && view.connection is ChromeLocalVmConnection
    }

    override fun doHideHighlight(project: Project, ifElement: XmlTag?) {
        view.commandProcessor!!.send(HideHighlight())
    }
}
