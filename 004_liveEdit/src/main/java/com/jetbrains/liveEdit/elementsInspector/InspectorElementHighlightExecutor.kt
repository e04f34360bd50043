/*
 * Maps an editor XML tag to an inspector DOM node and sends the browser a request to highlight
 * that node or hide the highlight. doHighlight weakly records the tag, then looks in the view's
 * node-id-to-range-marker map for a marker ending where the tag ends. Both methods need
 * view.commandProcessor to be non-null.
 */
package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import com.jetbrains.liveEdit.highlighting.ElementHighlightExecutor
import gnu.trove.TIntObjectProcedure
import java.lang.ref.WeakReference
import org.jetbrains.wip.protocol.dom.HideHighlight
import org.jetbrains.wip.protocol.dom.HighlightNode

class InspectorElementHighlightExecutor(private val view: ElementsView) : ElementHighlightExecutor() {
  override fun doHighlight(editor: Editor, project: Project, tag: XmlTag) {
    lastHighlightedTagRef = WeakReference(tag)
    val startOffset = tag.node.startOffset
    // For example, a tag starting at offset 10 with text length 5 gives an end offset of 15.
    val endOffset = startOffset + tag.textLength
    // highlight the first node whose range ends where the tag ends
    view.nodeIdToRangeMarker.forEachEntry(object : TIntObjectProcedure<RangeMarker> {
      override fun execute(nodeId: Int, rangeMarker: RangeMarker): Boolean {
        if (rangeMarker.endOffset == endOffset) {
          view.commandProcessor!!.send(HighlightNode(HIGHLIGHT_CONFIG, nodeId))
          // Returning false stops the Trove iteration, so at most one HighlightNode is sent per
          // call.
          return false
        }
        return true
      }
    })
  }

  override fun doHideHighlight(project: Project, ifElement: XmlTag?) {
    view.commandProcessor!!.send(HideHighlight())
  }

}
