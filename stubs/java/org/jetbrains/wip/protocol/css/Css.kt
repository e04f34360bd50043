// Stand-in for the IDE's WIP CSS domain: the page's stylesheets, their text, and stylesheet events.
package org.jetbrains.wip.protocol.css

import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.WipEventType

class CSSStyleSheetHeader(val styleSheetId: String, val sourceURL: String)

class GetAllStyleSheets : Request<List<CSSStyleSheetHeader>>("CSS.getAllStyleSheets")
class GetStyleSheetText(val styleSheetId: String) : Request<String>("CSS.getStyleSheetText")
class SetStyleSheetText(val styleSheetId: String, val text: String) : Request<Any?>("CSS.setStyleSheetText")

class StyleSheetAddedEventData(val header: CSSStyleSheetHeader) {
  companion object { @JvmField val TYPE = WipEventType<StyleSheetAddedEventData>("CSS.styleSheetAdded") }
}

class StyleSheetRemovedEventData(val styleSheetId: String) {
  companion object { @JvmField val TYPE = WipEventType<StyleSheetRemovedEventData>("CSS.styleSheetRemoved") }
}

class StyleSheetChangedEventData {
  companion object { @JvmField val TYPE = WipEventType<StyleSheetChangedEventData>("CSS.styleSheetChanged") }
}
