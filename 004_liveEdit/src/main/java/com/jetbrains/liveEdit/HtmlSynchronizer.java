/*
 * Turns PSI edits in HTML files into live updates for a running page, through ApplicationInspector
 * and PageReloader. The IDE reports each edit to schedule, which climbs from the edited node to
 * the tag (and maybe the attribute) that must be resent. It queues that pair in changes, merging
 * it with pairs already queued so that a tag sent whole covers its own attributes and descendants.
 * Edits that need the whole page go into changedFiles instead. flushSyncTask empties both queues
 * into one Runnable that later pushes each tag's outer HTML, an attribute value or the title, or
 * reloads the page. ELEMENT_STATE_KEY marks tags and attributes the page does not have yet, so
 * their parent tag is sent in their place.
 */
package com.jetbrains.liveEdit;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.AstBufferUtil;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlComment;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.ui.AppUIUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.liveEdit.highlighting.ElementHighlighter;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlSynchronizer extends PsiSynchronizer {
  private static final Logger LOG = Logger.getInstance(HtmlSynchronizer.class);

  enum ElementState {
    NEW,
    MODIFIED
  }

  /**
   * No value means unchanged; schedule sets NEW or MODIFIED on tags and attributes, and
   * mergeOrAddChangeSet and getOuterHtml clear it once the element has been sent.
   */
  final static Key<ElementState> ELEMENT_STATE_KEY = Key.create("le_isNew");

  private final ApplicationInspector dom;

  /**
   * Pending tag or attribute updates in the order they were queued; merging may leave null slots,
   * which every reader skips.
   */
  private final List<Change> changes = new ArrayList<>();
  /**
   * Files whose page needs a full reload; their queued tag changes are dropped at flush.
   */
  private final Set<PsiFile> changedFiles = new THashSet<>();
  private final ElementHighlighter elementHighlighter;

  public HtmlSynchronizer(ApplicationInspector dom) {
    this.dom = dom;
    elementHighlighter = ElementHighlighter.getInstance();
  }

  static boolean isElementNotChanged(XmlElement element) {
    return element.getUserData(ELEMENT_STATE_KEY) == null;
  }

  static void clearElementState(XmlElement element) {
    element.putUserData(ELEMENT_STATE_KEY, null);
  }

  @Override
  public boolean canHandle(@NotNull FileType fileType) {
    return fileType == HtmlFileType.INSTANCE;
  }

  @Override
  public boolean schedule(int changeType, @NotNull PsiElement child, @NotNull PsiElement parent, @NotNull PsiFile file) {
    PsiElement changedParent = parent;
    XmlTag changedTag;
    XmlAttribute changedAttribute = null;
    // Climbs from the edited node's parent until it finds a tag, text, attribute, comment,
    // embedded script or the file, which decides what must be resent.
    while (true) {
      if (changedParent instanceof XmlTag) {
        // Whitespace edits and tags with parse errors are not sent, because the browser would get
        // broken markup.
        if (child instanceof PsiWhiteSpace || PsiUtilCore.hasErrorElementChild(changedParent)) {
          return false;
        }

        switch (changeType) {
          case 0:
            // A newly added attribute is marked NEW, and it is skipped until it has a non-empty
            // value without errors.
            if (child instanceof XmlAttribute) {
              XmlAttribute attribute = (XmlAttribute)child;
              ELEMENT_STATE_KEY.set(attribute, ElementState.NEW);
              XmlAttributeValue valueElement = attribute.getValueElement();
              if (valueElement == null || valueElement.getTextLength() == 0 || PsiUtilCore.hasErrorElementChild(valueElement)) {
                return false;
              }
            }
            break;

          case 2:
            // A broken child tag is not sent yet; unless it is body or head, it is marked NEW so
            // that its next valid edit resends its parent.
            if (PsiUtilCore.hasErrorElementChild(child)) {
              if (child instanceof XmlTag && !reloadPageIfNeed((XmlTag)child, true)) {
                ELEMENT_STATE_KEY.set(child, ElementState.NEW);
              }
              return false;
            }
            break;

          case 3:
            if (PsiUtilCore.hasErrorElementChild(child)) {
              return false;
            }
            break;

          default:
            break;
        }

        changedTag = (XmlTag)changedParent;
        break;
      }
      else if (changedParent instanceof XmlText) {
        changedTag = ((XmlText)changedParent).getParentTag();
        break;
      }
      else if (changedParent instanceof XmlAttribute) {
        changedAttribute = (XmlAttribute)changedParent;
        // Only the attributes in CssSelectorCreator.REF_ATTRIBUTES are marked MODIFIED when
        // edited.
        if (ArrayUtil.contains(changedAttribute.getName(), CssSelectorCreator.REF_ATTRIBUTES)) {
          ELEMENT_STATE_KEY.set(changedAttribute, ElementState.MODIFIED);
        }
        changedTag = changedAttribute.getParent();
        break;
      }
      else if (changedParent instanceof XmlComment) {
        return false;
      }
      else if (changedParent instanceof JSEmbeddedContent) {
        // Script inside a tag resends that tag; script at document level resends the root tag;
        // anything else is taken to be script inside an attribute value, whose grandparent is the
        // attribute.
        PsiElement grandParent = changedParent.getParent();
        if (grandParent instanceof XmlTag) {
          changedTag = (XmlTag)grandParent;
        }
        else if (grandParent instanceof XmlDocument) {
          changedTag = ((XmlDocument)grandParent).getRootTag();
          if (changedTag == null) {
            return false;
          }
        }
        else {
          changedAttribute = (XmlAttribute)grandParent.getParent();
          assert changedAttribute != null;
          changedTag = changedAttribute.getParent();
          LOG.assertTrue(changedTag != null);
        }
        break;
      }
      else if (changedParent instanceof PsiFile || changedParent == null) {
        // Uses the original parent, because an edited XmlDocument is not matched above and the
        // loop climbs from it to the file.
        if (parent instanceof XmlDocument) {
          changedTag = ((XmlDocument)parent).getRootTag();
          if (child instanceof XmlToken && ((XmlToken)child).getTokenType() == XmlTokenType.XML_DATA_CHARACTERS) {
            // Loose text with no root tag asks for a page reload; add returns false if the file is
            // already queued.
            return changedTag == null ? changedFiles.add(file) : false;
          }
          else if (changedTag == null) {
            return false;
          }

          break;
        }
        else {
          LOG.warn("unsupported parent " + changedParent);
          return false;
        }
      }
      else {
        changedParent = changedParent.getParent();
      }
    }

    if (changedTag == null) {
      return false;
    }

    mergeOrAddChangeSet(changedTag, changedAttribute, changedParent);
    return true;
  }

  /**
   * Returns false when an entry already queued covers the change or has been widened to cover it.
   * A null attribute means the whole tag is resent.
   */
  private boolean mergeOrAddChangeSet(@NotNull XmlTag changedTag, @Nullable XmlAttribute changedAttribute, PsiElement changedParent) {
    if (!isElementNotChanged(changedTag)) {
      clearElementState(changedTag);

      // element is new or modified, so sync its parent tag instead
      XmlTag parentTag = changedTag.getParentTag();
      if (parentTag != null) {
        changedTag = parentTag;
      }
    }

    // Only entries that existed before this call are compared, so an entry added here is never
    // merged with itself.
    int oldSize = changes.size();
    for (int i = 0; i < oldSize; i++) {
      Change set = changes.get(i);
      if (set == null) {
        continue;
      }

      if (set.tag == changedTag) {
        // either need to update tag, or need to update attribute, or both
        if (set.attribute == null) {
          // That tag is already being sent whole, and this includes every attribute.
          return false;
        }
        else if (changedAttribute == null) {
          // we don't need update attribute if we update tag, so, reset attribute, but we also need to check children
          set.attribute = null;
          removeIfChildOrAttributeOnly(changedTag, i, oldSize);
          return false;
        }
        else if (!changedAttribute.equals(set.attribute)) {
          changes.add(new Change(changedTag, changedAttribute));
        }
        return true;
      }

      // an ancestor tag is already synced as a whole
      if (set.attribute == null && PsiTreeUtil.isAncestor(set.tag, changedParent, true)) {
        return false;
      }
      else if (changedAttribute == null && PsiTreeUtil.isAncestor(changedTag, set.tag, true)) {
        // set tag to ancestor and reset attribute
        set.tag = changedTag;
        set.attribute = null;
        removeIfChildOrAttributeOnly(changedTag, i, oldSize);
        return false;
      }
    }

    changes.add(new Change(changedTag, changedAttribute));
    return true;
  }

  /**
   * Walks down from max-1 to min+1 and nulls every entry whose tag is changedTag or lies inside
   * it, because the entry at min now sends that tag whole.
   */
  private void removeIfChildOrAttributeOnly(XmlTag changedTag, int min, int max) {
    for (int i = max - 1; i > min; i--) {
      Change set = changes.get(i);
      if (set != null && PsiTreeUtil.isAncestor(changedTag, set.tag, false)) {
        changes.set(i, null);
      }
    }
  }

  @Override
  @Nullable
  public Runnable flushSyncTask() {
    // Null tells the caller there is nothing to run.
    if (changes.isEmpty() && changedFiles.isEmpty()) {
      return null;
    }

    // Both queues are copied and cleared here, so edits made after the flush go into the next
    // task.
    final Change[] sets = changes.isEmpty() ? null : changes.toArray(new Change[changes.size()]);
    changes.clear();
    // A change to a tag whose file will be reloaded anyway is dropped; tags no longer valid are
    // kept and are skipped later by sync.
    if (sets != null && !changedFiles.isEmpty()) {
      for (int i = 0, length = sets.length; i < length; i++) {
        Change set = sets[i];
        if (set != null && set.tag.isValid() && changedFiles.contains(set.tag.getContainingFile())) {
          sets[i] = null;
        }
      }
    }
    final PsiFile[] files = changedFiles.isEmpty() ? null : changedFiles.toArray(new PsiFile[changedFiles.size()]);
    changedFiles.clear();
    // The task reads PSI only under its own read actions, so it can run after the document has
    // changed again.
    return new Runnable() {
      @Override
      public void run() {
        if (sets != null) {
          for (Change set : sets) {
            if (set != null) {
              sync(set.tag, set.attribute);
            }
          }
        }
        if (files != null) {
          for (PsiFile file : files) {
            if (!(file instanceof XmlFile)) {
              continue;
            }
            reloadPage((XmlFile)file, true);
          }
        }
      }
    };
  }

  /**
   * Holds the read action only while the selector and value are built; the calls to the page are
   * made after it is released.
   */
  private void sync(@NotNull XmlTag tag, @Nullable XmlAttribute attribute) {
    AccessToken token = ReadAction.start();
    String type; // null (outerHtml), "title" or attribute name
    CharSequence value;
    CssSelectorCreator selectorCreator;
    try {
      if (!tag.isValid()) {
        return;
      }

      // A title tag is sent as its text under the "title" property, so the browser does not
      // rebuild the element.
      if (tag.getName().equalsIgnoreCase("title")) {
        selectorCreator = CssSelectorCreator.createForTitle();
        value = tag.getValue().getText();
        type = "title";
      }
      else if (reloadPageIfNeed(tag, false)) {
        return;
      }
      else if (attribute == null) {
        selectorCreator = new CssSelectorCreator().create(tag);
        value = getOuterHtml(tag);
        type = null;
      }
      else if (PsiTreeUtil.hasErrorElements(attribute)) {
        return;
      }
      else {
        value = attribute.getDisplayValue();
        if (value == null) {
          return;
        }
        else {
          selectorCreator = new CssSelectorCreator().create(attribute, tag);
          type = attribute.getName();
        }
      }
    }
    finally {
      token.finish();
    }

    // Highlighting is hidden for DOM updates but not for title changes, which replace no element.
    if (type == null || !type.equals("title")) {
      elementHighlighter.hideAndIgnoreHighlightUntilElementChanged();
    }

    if (type == null) {
      ApplicationInspector.getInstance().setOuterHtml(tag.getProject(), selectorCreator.getSelector(), selectorCreator.selectorSubject(), value);
    }
    else {
      setProperty(tag.getProject(), selectorCreator, type, value, false);
    }
  }

  private void setProperty(Project project, CssSelectorCreator selectorCreator, CharSequence type, CharSequence value, boolean isStyle) {
    dom.setProperty(project, selectorCreator.getSelector(), selectorCreator.selectorSubject(), type, value, isStyle);
  }

  /**
   * Builds the tag's markup from the AST, with attributes rewritten from their display values and
   * tags with errors left out.
   */
  private static CharSequence getOuterHtml(PsiElement element) {
    return new AstBufferUtil.BufferVisitor(element, false, true) {
      private void getChars(String s) {
        assert buffer != null;
        CharArrayUtil.getChars(s, buffer, end);
        end += s.length();
      }

      // Writes the first character of the quote token, so an unquoted value gets no delimiter; it
      // is called before and after the value.
      private void appendAttributeDelimiter(@Nullable ASTNode type) {
        if (type != null) {
          assert buffer != null;
          buffer[end] = type.getChars().charAt(0);
          end++;
        }
      }

      @Override
      public void visitComposite(CompositeElement composite) {
        if (composite instanceof XmlAttribute) {
          XmlAttribute attribute = (XmlAttribute)composite;
          XmlAttributeValue valueElement = attribute.getValueElement();
          // Attributes without a usable value are left out completely, name included, as schedule
          // also skips them.
          if (valueElement == null || PsiUtilCore.hasErrorElementChild(valueElement) || valueElement.getTextLength() <= 0) {
            return;
          }

          getChars(attribute.getName());
          ASTNode type = valueElement.getNode().findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER);
          assert buffer != null;
          buffer[end] = '=';
          end++;

          appendAttributeDelimiter(type);
          getChars(attribute.getDisplayValue());
          appendAttributeDelimiter(type);
          // Once written, the attribute is part of the markup sent, so its NEW or MODIFIED mark is
          // cleared.
          clearElementState(attribute);
        }
        else if (!(composite instanceof XmlTag) || !PsiUtilCore.hasErrorElementChild((XmlTag)composite)) {
          super.visitComposite(composite);
        }
      }
    }.createCharSequence();
  }

  /**
   * Returns true for body and head-role tags even in a dry run, so callers know a reload handles
   * them; the reload itself runs only when dryRun is false and the tag has no errors.
   */
  private static boolean reloadPageIfNeed(XmlTag tag, boolean dryRun) {
    if (tag.getName().equals("body")) {
      if (!dryRun && !PsiTreeUtil.hasErrorElements(tag)) {
        // A body edit reloads the page that belongs to the project without uploading the file;
        // head edits go through reloadPage.
        AppUIUtil.invokeOnEdt(PageReloader.createReloadBelongsToProject(tag, false));
      }
      return true;
    }
    else if (PsiUtil.isTagHeadRole(tag)) {
      if (!dryRun && !PsiTreeUtil.hasErrorElements(tag)) {
        reloadPage((XmlFile)tag.getContainingFile(), false);
      }
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Picks a tag for the reloader to target: the first child of body or, with no body, the first
   * root child that is not head-role. Without such a tag, the whole file is reloaded.
   */
  private static void reloadPage(@NotNull XmlFile file, boolean upload) {
    Runnable task;

    AccessToken token = ReadAction.start();
    try {
      XmlTag rootTag = file.getRootTag();
      XmlTag selector = null;
      if (rootTag != null) {
        XmlTag body = rootTag.findFirstSubTag("body");
        if (body == null) {
          for (XmlTag tag : rootTag.getSubTags()) {
            if (!PsiUtil.isTagHeadRole(tag)) {
              selector = tag;
              break;
            }
          }
        }
        else {
          XmlTag[] tags = body.getSubTags();
          if (tags.length > 0) {
            selector = tags[0];
          }
        }
      }

      if (selector == null) {
        task = PageReloader.createReloadBelongsToProject(file, upload);
      }
      else {
        task = PageReloader.createReloadBelongsToProject(selector, new CssSelectorCreator().create(selector).getSelector(), upload);
      }
    }
    finally {
      token.finish();
    }

    // Called after the read lock is released, so the reload task runs on the EDT without holding
    // it.
    AppUIUtil.invokeOnEdt(task);
  }

  @Override
  public void reload(@NotNull VirtualFile file, @NotNull Project project) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile instanceof XmlFile) {
      reloadPage((XmlFile)psiFile, true);
    }
  }

  /**
   * A pending update: the tag's outer HTML when attribute is null, otherwise that attribute's
   * value; merging may change both fields.
   */
  private static final class Change {
    @NotNull XmlTag tag;
    @Nullable XmlAttribute attribute;

    Change(@NotNull XmlTag tag, @Nullable XmlAttribute attribute) {
      this.attribute = attribute;
      this.tag = tag;
    }
  }
}
