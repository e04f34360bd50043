/*
 * Shows the DOM of a page in a live debugger session as HTML text in an IDE editor, with a
 * structure view beside it in its own debugger tab. Once the connection is up it takes the VM's
 * command processor. After both the first DOMContentLoaded event and the first showing of the
 * panel, it registers DOM event handlers and requests the document. loadDocument serializes the
 * root's children to text through buildStringRepresentation, recording element and text offsets.
 * On the UI thread it then creates or refills the editor, turns offsets into range markers keyed
 * by node id, and reformats. Later DOM events go to UpdateQueue, a document update triggers a full
 * reload, and dispose clears state and releases the editor on the event thread.
 */
package com.jetbrains.liveEdit.elementsInspector;

import com.google.common.base.CharMatcher;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.impl.StructureViewSelectInTarget;
import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.AncestorListenerAdapter;
import com.intellij.ui.AppUIUtil;
import com.intellij.ui.content.Content;
import com.intellij.util.Consumer;
import com.intellij.util.DocumentUtil;
import com.intellij.util.Url;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import com.intellij.util.io.socketConnection.SocketConnectionListener;
import com.intellij.xml.util.HtmlUtil;
import com.intellij.javascript.debugger.JavaScriptDebugProcess;
import com.jetbrains.javascript.debugger.RunnerContentProvider;
import com.jetbrains.liveEdit.highlighting.ElementHighlighter;
import com.jetbrains.liveEdit.highlighting.ElementHighlighterOnCaretChangeBase;
import com.jetbrains.liveEdit.highlighting.LiveEditElementPreviewProvider;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.wip.EventHandler;
import org.jetbrains.wip.EventMap;
import org.jetbrains.wip.WipCommandProcessor;
import org.jetbrains.wip.WipVm;
import org.jetbrains.wip.protocol.NodeIdentifiable;
import org.jetbrains.wip.protocol.WipEventType;
import org.jetbrains.wip.protocol.dom.AttributeModifiedEventData;
import org.jetbrains.wip.protocol.dom.AttributeRemovedEventData;
import org.jetbrains.wip.protocol.dom.CharacterDataModifiedEventData;
import org.jetbrains.wip.protocol.dom.ChildNodeCountUpdatedEventData;
import org.jetbrains.wip.protocol.dom.ChildNodeInsertedEventData;
import org.jetbrains.wip.protocol.dom.ChildNodeRemovedEventData;
import org.jetbrains.wip.protocol.dom.DocumentUpdatedEventData;
import org.jetbrains.wip.protocol.dom.GetDocumentResult;
import org.jetbrains.wip.protocol.dom.InlineStyleInvalidatedEventData;
import org.jetbrains.wip.protocol.dom.NodeValue;
import org.jetbrains.wip.protocol.dom.RequestChildNodes;
import org.jetbrains.wip.protocol.dom.Requests;
import org.jetbrains.wip.protocol.dom.SetChildNodesEventData;
import org.jetbrains.wip.protocol.page.DomContentEventFiredEventData;
import org.w3c.dom.Node;

public class ElementsView implements Disposable {
  static final Logger LOG = Logger.getInstance(ElementsView.class);
  private static final String TEXT_CONTENT_ID = "wi.textView";
  private static final String STRUCTURE_CONTENT_ID = "wi.structureView";

  /**
   * Taken from the WipVm when the connection reports CONNECTED. Every request and event
   * registration goes through it, so it must be set before initAndLoadDocument runs.
   */
  WipCommandProcessor commandProcessor;

  private final JPanel editorWrapper = new JPanel(new BorderLayout());

  /**
   * Set to null, together with finder, once the connection moves to any status other than
   * CONNECTED or WAITING_FOR_CONNECTION; createEditor treats null as a closed page.
   */
  VmConnection connection;
  final Project project;
  private DebuggableFileFinder finder;

  /**
   * Written from UI-thread code and cleared first in dispose; volatile so that callbacks on other
   * threads see the null and skip editor work.
   */
  volatile TextEditor textEditor;
  volatile XmlFile psiFile;

  /**
   * Maps protocol node ids to markers in the editor document. Element markers start at the '>' or
   * "/>" that closes the opening tag and run to the end of the closing tag; text markers cover the
   * text itself.
   */
  final TIntObjectHashMap<RangeMarker> nodeIdToRangeMarker = new TIntObjectHashMap<RangeMarker>();
  /**
   * Node id of the loaded document root, or -1 when nothing is loaded or the state has just been
   * cleared.
   */
  int documentId = -1;

  private final UpdateQueue updateQueue;

  /**
   * The document is loaded only after the first DOMContentLoaded event and after the panel is
   * first shown. Each flag flips once by compareAndSet, so whichever happens second triggers the
   * initial load. Both may see both flags set at the same time: initialLoadStarted lets one load.
   */
  private final AtomicBoolean firstDomContentEventFired = new AtomicBoolean();
  private final AtomicBoolean panelShown = new AtomicBoolean();
  private final AtomicBoolean initialLoadStarted = new AtomicBoolean();

  private final InspectorStructureViewWrapper inspectorStructureViewWrapper;

  /**
   * Registers the connection listener before checking the current status, so a view built before
   * or after the connection opens ends up with a command processor either way.
   */
  public ElementsView(VmConnection connection, Project project, DebuggableFileFinder finder) {
    this.connection = connection;
    this.project = project;
    this.finder = finder;

    connection.addListener(new SocketConnectionListener() {
      @Override
      public void statusChanged(@NotNull ConnectionStatus status) {
        if (status == ConnectionStatus.CONNECTED) {
          // The DOMContentLoaded handler is registered only once, the first time a command
          // processor is obtained; later reconnect notifications leave it alone.
          if (commandProcessor == null) {
            commandProcessor = ((WipVm)ElementsView.this.connection.getVm()).getCommandProcessor();
            commandProcessor.getEventMap().add(DomContentEventFiredEventData.TYPE, new EventHandler<DomContentEventFiredEventData>() {
              @Override
              public void consume(DomContentEventFiredEventData data, WipVm tab) {
                if (firstDomContentEventFired.compareAndSet(false, true) && panelShown.get()) {
                  initAndLoadDocument();
                }
              }
            });
          }
        }
        else  if (status != ConnectionStatus.WAITING_FOR_CONNECTION) {
          // Any other status ends this view's use of the connection; finder is dropped with it
          // because it is only needed to resolve the page URL.
          ElementsView.this.connection = null;
          ElementsView.this.finder = null;
        }
      }
    });
    // When the view is created on an already open connection, no CONNECTED event will follow, so
    // the page's content is treated as already loaded. panelShown is still false here because its
    // listener is added below, so this only records the flag and the load waits for the panel.
    if (connection.getState().getStatus() == ConnectionStatus.CONNECTED) {
      commandProcessor = ((WipVm)connection.getVm()).getCommandProcessor();
      if (firstDomContentEventFired.compareAndSet(false, true) && panelShown.get()) {
        initAndLoadDocument();
      }
    }

    // ancestorAdded fires when the wrapper is added to a shown hierarchy or made visible; the
    // listener removes itself after the first time, since later showings must not reload.
    editorWrapper.addAncestorListener(new AncestorListenerAdapter() {
      @Override
      public void ancestorAdded(AncestorEvent event) {
        if (panelShown.compareAndSet(false, true)) {
          editorWrapper.removeAncestorListener(this);
          if (firstDomContentEventFired.get()) {
            initAndLoadDocument();
          }
        }
      }
    });

    // Both helpers receive this partly built view, so they must not need the editor, which does
    // not exist until the first document arrives.
    inspectorStructureViewWrapper = new InspectorStructureViewWrapper(this);
    updateQueue = new UpdateQueue(this, project);
  }

  /**
   * Adds an "Elements" tab to a debug session's layout when the debug process has the elements
   * inspector enabled; otherwise nothing is created.
   */
  private static class ElementsRunnerContentProvider implements RunnerContentProvider {
    @Override
    public void registerContent(@NotNull RunnerLayoutUi ui,
                                @NotNull JavaScriptDebugProcess<? extends VmConnection> debugProcess,
                                @NotNull AtomicInteger tabIdCounter) {
      if (!debugProcess.isElementsInspectorEnabled()) {
        return;
      }

      int tabId = tabIdCounter.incrementAndGet();
      ui.getDefaults().initTabDefaults(tabId, "Elements", HtmlFileType.INSTANCE.getIcon());
      ElementsView elementsView = new ElementsView(debugProcess.getConnection(), debugProcess.getSession().getProject(), debugProcess.getFinder());
      // Tying the view to the content manager makes dispose run when the debugger UI is torn down.
      Disposer.register(ui.getContentManager(), elementsView);
      // The structure view goes on the left and the text editor in the centre of the same tab;
      // neither can be closed on its own.
      Content structureViewContent =
        ui.createContent(TEXT_CONTENT_ID, elementsView.inspectorStructureViewWrapper.getComponent(), "Structure", HtmlFileType.INSTANCE.getIcon(), null);
      structureViewContent.setCloseable(false);
      ui.addContent(structureViewContent, tabId, PlaceInGrid.left, false);

      Content elementsViewContent = ui.createContent(STRUCTURE_CONTENT_ID, elementsView.editorWrapper, "Text", null, null);
      elementsViewContent.setCloseable(false);
      ui.addContent(elementsViewContent, tabId, PlaceInGrid.center, false);
    }
  }

  /**
   * Needs a created editor: callers run only after createEditor has set textEditor.
   */
  DocumentEx getDocument() {
    return (DocumentEx)textEditor.getEditor().getDocument();
  }

  /**
   * initialLoadStarted makes this run once even when both triggers fire together. Handlers are
   * registered before the document is requested so that DOM events arriving meanwhile are already
   * routed to the update queue.
   */
  private void initAndLoadDocument() {
    if (!initialLoadStarted.compareAndSet(false, true)) {
      return;
    }
    addDomChangeListeners(commandProcessor.getEventMap());
    loadDocument();
  }

  private void addDomChangeListeners(EventMap map) {
    // The page replaced its document, so the old node ids mean nothing: markers and queued updates
    // are dropped and the whole text is rebuilt.
    map.add(DocumentUpdatedEventData.TYPE, new EventHandler<DocumentUpdatedEventData>() {
      @Override
      public void consume(DocumentUpdatedEventData data, WipVm tab) {
        clearQueueAndState();
        loadDocument();
      }
    });

    // Attribute, character-data, child-removed and child-count events share one handler, because
    // UpdateQueue needs only the node id these payloads carry.
    map.addMulti(new EventHandler<NodeIdentifiable>() {
      @Override
      public void consume(NodeIdentifiable data, WipVm tab) {
        updateQueue.add(data);
      }
    }, AttributeModifiedEventData.TYPE, AttributeRemovedEventData.TYPE, CharacterDataModifiedEventData.TYPE, ChildNodeRemovedEventData.TYPE,
      ChildNodeCountUpdatedEventData.TYPE);
    map.add(ChildNodeInsertedEventData.TYPE, new EventHandler<ChildNodeInsertedEventData>() {
      @Override
      public void consume(ChildNodeInsertedEventData data, WipVm tab) {
        updateQueue.childNodeInserted(data);
      }
    });
    map.add(InlineStyleInvalidatedEventData.TYPE, new EventHandler<InlineStyleInvalidatedEventData>() {
      @Override
      public void consume(InlineStyleInvalidatedEventData data, WipVm tab) {
        updateQueue.inlineStyleInvalidated(data.nodeIds());
      }
    });
    map.add(SetChildNodesEventData.TYPE, new EventHandler<SetChildNodesEventData>() {
      @Override
      public void consume(SetChildNodesEventData data, WipVm tab) {
        updateQueue.childNodesSet(data);
      }
    });
  }

  /**
   * Same full reload that a document-updated event performs, available to other classes in the
   * package.
   */
  void reloadDocument() {
    clearQueueAndState();
    loadDocument();
  }

  /**
   * The document is committed first so that the PSI file matches the current text; reformatting
   * then touches only the given ranges instead of the whole file.
   */
  void reformatQuickly(DocumentEx document, List<TextRange> ranges) {
    PsiDocumentManager.getInstance(project).commitDocument(document);
    CodeStyleManager.getInstance(project).reformatText(psiFile, ranges);
  }

  /**
   * Asynchronous: the response is handled on a protocol thread, and all editor work is passed to
   * the UI thread.
   */
  private void loadDocument() {
    commandProcessor.send(Requests.getDocument()).done(new Consumer<GetDocumentResult>() {
      @Override
      public void consume(final GetDocumentResult result) {
        // A root without a document URL is ignored and no text is built or shown.
        if (StringUtil.isEmpty(result.root().documentURL())) {
          return;
        }

        // Skipped entirely if the project has been closed by the time the UI thread runs this.
        AppUIUtil.invokeLaterIfProjectAlive(project, new Runnable() {
          @Override
          public void run() {
            StringBuilder builder = new StringBuilder();
            final TIntObjectHashMap<Segment> nodeIdToOffset = new TIntObjectHashMap<Segment>();
            documentId = result.root().nodeId();
            // Only the root's children are serialized; the root itself has no text and is tracked
            // by documentId alone.
            buildStringRepresentation(result.root().children(), builder, nodeIdToOffset, false);
            // The first load creates the editor; later loads reuse it and replace its text, so the
            // panel keeps its component.
            if (textEditor == null) {
              createEditor(builder, nodeIdToOffset);
            }
            else {
              // Undo-transparent so that replacing text in the view adds nothing to the user's
              // undo history.
              DocumentUtil.writeInRunUndoTransparentAction(new Runnable() {
                @Override
                public void run() {
                  Document document = getDocument();
                  document.setText(builder);
                  // Markers are created before reformatting, so the reformatter's edits move them
                  // along and they stay on their nodes.
                  createPointers(nodeIdToOffset, 0);
                  PsiDocumentManager.getInstance(project).commitDocument(document);
                  // The commit has to come first, or the reformatter would work on a PSI tree that
                  // does not match the new text.
                  CodeStyleManager.getInstance(project).reformat(psiFile, true);
                }
              });
            }
          }
        });
      }
    });
  }

  /**
   * Appends HTML text for a list of sibling nodes and records text ranges for element and text
   * nodes. newLineBeforeTag is false only for the first element or comment at the top level. After
   * that, block elements and comments start on a new line, while inline-capable elements and text
   * continue on the same line.
   */
  void buildStringRepresentation(List<NodeValue> nodes, StringBuilder builder, TIntObjectHashMap<Segment> nodeIdToOffset, boolean newLineBeforeTag) {
    for (NodeValue node : nodes) {
      String nodeName = node.nodeName();
      if (!StringUtil.isEmpty(nodeName)) {
        nodeName = nodeName.toLowerCase(Locale.ENGLISH);
      }

      switch (node.nodeType()) {
        case Node.ELEMENT_NODE:
          // Text nodes do not change the flag, so in "a<p>b" the first element still counts as the
          // first break point at the top level.
          if (newLineBeforeTag) {
            if (!HtmlUtil.isPossiblyInlineTag(nodeName)) {
              builder.append('\n');
            }
          }
          else {
            newLineBeforeTag = true;
          }
          buildTag(builder, nodeIdToOffset, node, nodeName);
          break;

        case Node.COMMENT_NODE:
          if (newLineBeforeTag) {
            builder.append('\n');
          }
          else {
            newLineBeforeTag = true;
          }

          builder.append("<!--");
          convertLineSeparators(node.nodeValue(), builder);
          builder.append("-->");
          break;

        case Node.TEXT_NODE:
          int start = builder.length();
          convertLineSeparators(node.nodeValue(), builder);
          // Offsets are taken after line-separator conversion, so they match the text actually put
          // in the editor: a text node "a\r\nb" starting at 10 gives the range [10, 13).
          nodeIdToOffset.put(node.nodeId(), new TextRange(start, builder.length()));
          break;

        // Rendered as " name" or as ' name="value"'; an empty value gives a bare name.
        case Node.ATTRIBUTE_NODE:
          builder.append(' ');
          builder.append(node.name());
          appendAttributeValue(node.value(), builder);
          break;

        case Node.CDATA_SECTION_NODE:
          builder.append("<![CDATA[");
          convertLineSeparators(node.nodeValue(), builder);
          builder.append("]]>");
          break;

        // Rendered as in "<!DOCTYPE html PUBLIC "id" "sys">". A system id alone gives SYSTEM
        // "sys", and an internal subset is appended in square brackets.
        case Node.DOCUMENT_TYPE_NODE:
          builder.append("<!DOCTYPE ").append(nodeName);
          if (!StringUtil.isEmpty(node.publicId())) {
            builder.append(" PUBLIC \"").append(node.publicId()).append('"');
            if (node.systemId() != null) {
              builder.append(' ').append('"').append(node.systemId()).append('"');
            }
          }
          else  if (!StringUtil.isEmpty(node.systemId())) {
            builder.append(" SYSTEM \"").append(node.systemId()).append('"');
          }
          if (!StringUtil.isEmpty(node.internalSubset())) {
            builder.append(' ').append('[').append(node.internalSubset()).append(']');
          }
          builder.append('>');
          break;

        case Node.DOCUMENT_NODE:
        default:
          // Each run of whitespace in the node name becomes one space, so "a \n b" is written as
          // "a b".
          builder.append(CharMatcher.WHITESPACE.collapseFrom(nodeName, ' '));
          break;
      }
    }
  }

  /**
   * Writes an element and, recursively, its children. The recorded range starts after the
   * attributes: for <div id="a">x</div> at offset 0 it is [11, 19), from '>' to the end of
   * "</div>".
   */
  private void buildTag(StringBuilder builder, TIntObjectHashMap<Segment> nodeIdToOffset, NodeValue node, String nodeName) {
    builder.append('<').append(nodeName);

    // attributes come as a flat list of name/value pairs
    List<String> attributes = node.attributes();
    boolean hasAttributes = attributes != null && !attributes.isEmpty();
    if (hasAttributes) {
      // Attribute names sit at even indexes and their values at the following odd indexes.
      for (int i = 0; i < attributes.size(); i += 2) {
        String name = attributes.get(i);
        String value = StringUtil.nullize(attributes.get(i + 1));
        // An empty value becomes null, so a valueless style attribute is left out, while any other
        // empty attribute is kept as a bare name.
        if (value != null || !"style".equals(name)) {
          builder.append(' ');
          builder.append(name);
          appendAttributeValue(value, builder);
        }
      }
    }

    int start = builder.length();
    // Void tags such as br are closed as "/>" and have no children or closing tag; their range is
    // just those two characters.
    if (HtmlUtil.isSingleHtmlTag(nodeName)) {
      builder.append('/').append('>');
      nodeIdToOffset.put(node.nodeId(), new TextRange(start, builder.length()));
      return;
    }

    builder.append('>');
    if (node.children() == null) {
      // children were not sent with the node, request them
      requestChildNodes(node.nodeId());
    }
    else {
      if (!node.children().isEmpty()) {
        buildStringRepresentation(node.children(), builder, nodeIdToOffset, true);
      }
    }

    // Children that were requested instead of sent still get an empty "<tag></tag>" pair here, and
    // the marker covers it until the update queue fills it.
    builder.append('<').append('/').append(nodeName).append('>');
    nodeIdToOffset.put(node.nodeId(), new TextRange(start, builder.length()));
  }

  /**
   * The response comes back as a set-child-nodes event, which the handler registered in
   * addDomChangeListeners passes to UpdateQueue; depth -1 requests the whole subtree.
   */
  void requestChildNodes(int id) {
    commandProcessor.send(new RequestChildNodes(id).depth(-1));
  }

  /**
   * Null and empty values write nothing, so the attribute stays without "=".
   */
  static void appendAttributeValue(String value, StringBuilder builder) {
    if (!StringUtil.isEmpty(value)) {
      builder.append('=').append('"');
      convertLineSeparators(value, builder);
      builder.append('"');
    }
  }

  /**
   * Turns "\r\n" and a lone "\r" into "\n", so "a\r\nb\rc" becomes "a\nb\nc". prev starts as a
   * space so that a leading "\n" is kept.
   */
  static void convertLineSeparators(String value, StringBuilder builder) {
    char prev = ' ';
    for (int i = 0, n = value.length(); i < n; i++) {
      char c = value.charAt(i);
      if (c == '\r') {
        builder.append('\n');
      }
      else if (c != '\n' || prev != '\r') {
        builder.append(c);
      }
      prev = c;
    }
  }

  void createPointers(final TIntObjectHashMap<Segment> nodeIdToOffset, final int insertionOffset) {
    final Document document = getDocument();
    nodeIdToOffset.forEachEntry(new TIntObjectProcedure<Segment>() {
      @Override
      public boolean execute(int nodeId, Segment range) {
        // insertionOffset shifts ranges built for a fragment to where that fragment lies in the
        // document; a full load passes 0. An existing marker for the same node id is replaced.
        nodeIdToRangeMarker.put(nodeId, document.createRangeMarker(insertionOffset + range.getStartOffset(), insertionOffset + range.getEndOffset()));
        return true;
      }
    });
  }

  private void createEditor(CharSequence charSequence, final TIntObjectHashMap<Segment> nodeIdToOffset) {
    assert nodeIdToOffset != null;
    // The connection may have closed since the document was requested: there is no page to show.
    if (connection == null) {
      return;
    }
    // An in-memory HTML file made from the serialized text; it has no name and is not linked to
    // any file on disk.
    psiFile = (XmlFile)PsiFileFactory.getInstance(project).createFileFromText("", HTMLLanguage.INSTANCE, charSequence, true, false);
    VirtualFile virtualFile = psiFile.getViewProvider().getVirtualFile();
    textEditor = (TextEditor)TextEditorProvider.getInstance().createEditor(project, virtualFile);

    createPointers(nodeIdToOffset, 0);

    // The live page's URL is resolved to a project file when possible, so that the in-memory file
    // can point to the source it shows.
    Vm vm = connection.getVm();
    Url currentUrl = vm == null ? null : ((WipVm)vm).getCurrentUrl();
    VirtualFile realFile = currentUrl == null ? null : finder.findFile(currentUrl, project);
    // With no matching project file, the view still opens, just without the original-file link and
    // the reference mapping.
    if (realFile != null) {
      if (psiFile instanceof PsiFileImpl) {
        PsiFile originalFile = PsiManager.getInstance(project).findFile(realFile);
        if (originalFile != null) {
          ((PsiFileImpl)psiFile).setOriginalFile(originalFile);
        }
      }

      InspectorFileReferenceHelper.registerFile(virtualFile, realFile);
    }

    // The first reformat runs after the markers exist, so they follow the reformatting.
    DocumentUtil.writeInRunUndoTransparentAction(new Runnable() {
      @Override
      public void run() {
        CodeStyleManager.getInstance(project).reformat(psiFile, true);
      }
    });

    // Switches the editor to renderer mode only after the reformat has written to its document.
    setReadOnly(true);

    // Both keys are cleared again in dispose; they make the structure view and element
    // highlighting use this view's own implementations for this file.
    StructureViewSelectInTarget.CUSTOM_STRUCTURE_VIEW_KEY.set(psiFile.getViewProvider().getVirtualFile(), inspectorStructureViewWrapper);
    inspectorStructureViewWrapper.setTextEditor(textEditor);

    InspectorElementHighlightExecutor highlightExecutor = new InspectorElementHighlightExecutor(this);
    LiveEditElementPreviewProvider.CUSTOM_HIGHLIGHT_EXECUTOR_KEY.set(psiFile, highlightExecutor);

    addElementHighlighter(highlightExecutor);

    // The component is added only once; reloads change the document text, not the panel.
    editorWrapper.add(textEditor.getComponent(), BorderLayout.CENTER);

    // Revalidate and repaint are queued for later on the event thread, because the editor is added
    // to an already visible panel.
    SwingUtilities.invokeLater(
      new Runnable() {
        @Override
        public void run() {
          editorWrapper.revalidate();
          editorWrapper.repaint();
        }
      });
  }

  /**
   * Highlights the matching element of the live page as the caret moves in the text view.
   */
  private void addElementHighlighter(InspectorElementHighlightExecutor highlightExecutor) {
    ElementHighlighterOnCaretChangeBase listener = new ActualDomElementHighlighterOnCaretChange(highlightExecutor);
    textEditor.getEditor().getCaretModel().addCaretListener(listener);
    // The listener is released when the connection is disposed, and only if the view still has an
    // editor at that point.
    Disposer.register(connection, new Disposable() {
      @Override
      public void dispose() {
        if (textEditor != null) {
          listener.dispose(textEditor.getEditor());
        }
      }
    });
  }

  private void setReadOnly(boolean value) {
    ((EditorEx)textEditor.getEditor()).setRendererMode(value);
  }

  @Override
  public void dispose() {
    clearQueueAndState();

    TextEditor editor = textEditor;
    if (editor != null) {
      textEditor = null;
      StructureViewSelectInTarget.CUSTOM_STRUCTURE_VIEW_KEY.set(psiFile.getViewProvider().getVirtualFile(), null);
      LiveEditElementPreviewProvider.CUSTOM_HIGHLIGHT_EXECUTOR_KEY.set(psiFile, null);
      psiFile = null;

      // Removing the component and disposing the editor are Swing work, so they run on the event
      // thread, now or later depending on the calling thread.
      AppUIUtil.invokeOnEdt(new Runnable() {
        @Override
        public void run() {
          editorWrapper.removeAll();
          TextEditorProvider.getInstance().disposeEditor(editor);
        }
      });
    }
  }

  /**
   * Resets to the "nothing loaded" state: marks no root, drops queued DOM updates and forgets all
   * node markers.
   */
  private void clearQueueAndState() {
    documentId = -1;
    updateQueue.clear();
    nodeIdToRangeMarker.clear();
  }

  /**
   * Uses the inner view's textEditor and project rather than anything passed in, so it always acts
   * on this view's current editor.
   */
  private final class ActualDomElementHighlighterOnCaretChange extends ElementHighlighterOnCaretChangeBase {
    private ActualDomElementHighlighterOnCaretChange(InspectorElementHighlightExecutor highlightExecutor) {
      super(highlightExecutor);
    }

    @Override
    public void run() {
      // Returns early when element highlighting is not needed, so caret moves cost nothing then.
      if (!ElementHighlighter.isHighlightingNeed()) {
        return;
      }

      highlightExecutor.highlight(textEditor.getEditor(), project, null);
    }
  }
}
