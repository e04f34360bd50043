/*
 * Highlights in the connected page the DOM node that matches an editor XML tag, and hides that
 * highlight on request. Commands go through the view's command processor, and only for local
 * Chrome connections.
 */
package com.jetbrains.liveEdit.elementsInspector

import com.intellij.lang.ASTNode
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import com.jetbrains.debugger.wip.ChromeLocalVmConnection
import com.jetbrains.liveEdit.highlighting.ElementHighlightExecutor
import gnu.trove.TIntObjectProcedure
import java.lang.ref.WeakReference
import org.jetbrains.wip.protocol.dom.HideHighlight
import org.jetbrains.wip.protocol.overlay.HighlightNode

class InspectorElementHighlightExecutor(private val view: ElementsView) : ElementHighlightExecutor() {
  override fun doHighlight(project: Project, tag: XmlTag) {
    lastHighlightedTagRef = WeakReference(tag)
    val node: ASTNode = tag.node
    // Matching uses the end offset alone. A tag at offset 40 with length 25 ends at 65, and the
    // first marker ending at 65 wins. Returning false stops the scan.
    val end = node.startOffset + tag.textLength

    view.state!!.nodeIdToRangeMarker.forEachEntry(TIntObjectProcedure { nodeId, rangeMarker ->
      if (rangeMarker.getEndOffset() == end) {
        view.commandProcessor!!.send(HighlightNode(DefaultHighlightConfig(), nodeId))
        return@TIntObjectProcedure false
      }
      true
    })
  }

  override fun isHighlightingNeed(): Boolean {
    return super.isHighlightingNeed() && view.connection is ChromeLocalVmConnection
  }

  override fun doHideHighlight(project: Project, ifElement: XmlTag?) {
    view.commandProcessor!!.send(HideHighlight())
  }
}
