/*
 * Tests two helpers of the elements inspector. HASHING_STRATEGY must count two attribute-modified
 * events as equal, with equal hash codes, when they have the same node id and attribute name. A
 * different name, a different event type or a different parent keeps events apart.
 * appendAttributeValue must turn every line separator in a value into LF as it writes the quoted
 * value.
 */
package com.jetbrains.liveEdit.elementsInspector

import org.jetbrains.wip.protocol.dom.AttributeModifiedEventData
import org.jetbrains.wip.protocol.dom.AttributeRemovedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeRemovedEventData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ElementsRulesTest {
  @Test
  fun hashingStrategyMergesEventsOfOneNodeAndName() {
    val a = AttributeModifiedEventData(3, "class", "a")
    val b = AttributeModifiedEventData(3, "class", "b")
    assertTrue(HASHING_STRATEGY.equals(a, b))
    assertEquals(HASHING_STRATEGY.computeHashCode(a), HASHING_STRATEGY.computeHashCode(b))
    assertFalse(HASHING_STRATEGY.equals(a, AttributeModifiedEventData(3, "id", "a")))
    assertFalse(HASHING_STRATEGY.equals(a, AttributeRemovedEventData(3, "class")))
    // Both events remove node 3 but come from parents 1 and 2, so the parent id must take part in
    // equality.
    assertFalse(HASHING_STRATEGY.equals(ChildNodeRemovedEventData(1, 3), ChildNodeRemovedEventData(2, 3)))
  }

  @Test
  fun lineSeparatorsInAttributeValuesBecomeLf() {
    val builder = StringBuilder("<input title")
    appendAttributeValue("a\r\nb\rc", builder)
    // "a\r\nb\rc" becomes "a\nb\nc": the CRLF pair gives one LF, and so does the lone CR. The
    // value is appended after the name already in the builder as ="…".
    assertEquals("<input title=\"a\nb\nc\"", builder.toString())
  }
}
