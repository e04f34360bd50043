// Stand-in for the IDE's WIP Page domain: reload and page lifecycle events.
package org.jetbrains.wip.protocol.page

import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.WipEventType

class Reload : Request<Any?>("Page.reload")

class DomContentEventFiredEventData {
  companion object { @JvmField val TYPE = WipEventType<DomContentEventFiredEventData>("Page.domContentEventFired") }
}

class FrameNavigatedEventData {
  companion object { @JvmField val TYPE = WipEventType<FrameNavigatedEventData>("Page.frameNavigated") }
}

class FrameDetachedEventData {
  companion object { @JvmField val TYPE = WipEventType<FrameDetachedEventData>("Page.frameDetached") }
}
