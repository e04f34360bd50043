package com.jetbrains.liveEdit;

import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the CSS selector by which the page finds the element of a tag: the nearest id of the tag or an ancestor,
 * then a child step per tag, by the tag's place among its siblings of the same name, for example
 * {@code [id="main"] > ul:nth-of-type(1) > li:nth-of-type(2)}; the id is
 * matched as an attribute value, so ids such as {@code stock.list} need no escaping as a CSS identifier.
 */
public final class CssSelectorCreator {
  /**
   * Attributes that a selector refers to.
   */
  public static final String[] REF_ATTRIBUTES = {"id"};

  private final StringBuilder selector = new StringBuilder();
  private ApplicationInspector.SelectorSubject subject = ApplicationInspector.SelectorSubject.ELEMENT;

  @NotNull
  public static CssSelectorCreator createForTitle() {
    CssSelectorCreator creator = new CssSelectorCreator();
    creator.selector.append("title");
    creator.subject = ApplicationInspector.SelectorSubject.TITLE;
    return creator;
  }

  @NotNull
  public CssSelectorCreator create(@NotNull XmlTag tag) {
    return create(null, tag);
  }

  /**
   * The selector does not rest on the changed attribute, whose new value the page's element does not have yet.
   */
  @NotNull
  public CssSelectorCreator create(@Nullable XmlAttribute changedAttribute, @NotNull XmlTag tag) {
    List<String> steps = new ArrayList<>();
    for (XmlTag current = tag; current != null; current = current.getParentTag()) {
      String id = current.getAttributeValue("id");
      // A changed id is not used as the anchor, because the page element still has the old id;
      // positions are used instead.
      boolean idChanged = current == tag && changedAttribute != null && changedAttribute.getName().equalsIgnoreCase("id");
      if (id != null && !id.isEmpty() && !idChanged) {
        // Backslashes are escaped before quotes. Otherwise the backslash added for each quote
        // would be doubled again.
        steps.add("[id=\"" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]");
        // The id anchors the selector, so no ancestor steps are added above it.
        break;
      }

      String name = current.getName().toLowerCase(Locale.ENGLISH);
      XmlTag parent = current.getParentTag();
      if (parent == null) {
        // The root tag without an id is given by its bare name.
        steps.add(name);
        break;
      }
      // Counts from 1 among the earlier same-named siblings. An li after two other li siblings
      // gives li:nth-of-type(3).
      int index = 1;
      for (XmlTag sibling : parent.getSubTags()) {
        if (sibling == current) {
          break;
        }
        // The name was lowercased, so the sibling names are compared without case.
        if (sibling.getName().equalsIgnoreCase(name)) {
          index++;
        }
      }
      steps.add(name + ":nth-of-type(" + index + ")");
    }
    // Steps were collected from the tag upward. Reversing them puts the anchor first.
    Collections.reverse(steps);
    selector.append(String.join(" > ", steps));
    return this;
  }

  @NotNull
  public String getSelector() {
    return selector.toString();
  }

  @NotNull
  public ApplicationInspector.SelectorSubject selectorSubject() {
    return subject;
  }
}
