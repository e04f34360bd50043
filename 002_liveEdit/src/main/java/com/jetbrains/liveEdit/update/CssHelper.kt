package com.jetbrains.liveEdit.update

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.css.CssDeclaration
import com.intellij.util.Processor
import com.intellij.util.SmartList

object CssHelper {
  /** The files that some stylesheet of the page is loaded from. */
  fun collectEffective(styleSheets: List<RemoteCssStyleSheet>, files: Collection<VirtualFile>, project: Project,
                       finder: DebuggableFileFinder): MutableList<VirtualFile> =
    files.filterTo(SmartList()) { file -> styleSheets.any { finder.findFile(it.url, project) == file } }

  /** Hands the stylesheets loaded from the file to the processor until it returns false. */
  fun processStylesheets(styleSheets: List<RemoteCssStyleSheet>, file: VirtualFile, finder: DebuggableFileFinder,
                         processor: Processor<RemoteCssStyleSheet>) {
    for (styleSheet in styleSheets) {
      // No project is passed here, unlike collectEffective; only stylesheets whose URL resolves to
      // this file are handed over.
      if (finder.findFile(styleSheet.url, null) == file && !processor.process(styleSheet)) return
    }
  }

  /** Replaces the text of every stylesheet loaded from a file with the file's source. */
  fun createSetSourceExecutor(styleSheets: List<RemoteCssStyleSheet>, debugProcess: JavaScriptDebugProcess<*>) = SetSourceExecutor { file, source ->
    styleSheets.filter { debugProcess.finder.findFile(it.url, debugProcess.session.project) == file }.map { it.setText(source) }
  }

  /** Sets the declaration's property to the value (null removes it) in the declaration's rule of the stylesheet. */
  fun createSetCssPropertyProcessor(declaration: CssDeclaration, value: CharSequence?) = Processor<RemoteCssStyleSheet> { styleSheet ->
    val selector = declaration.ruleset?.selectorText
    // A declaration outside a ruleset changes nothing; true is still returned, so the remaining
    // stylesheets are visited.
    if (selector != null) {
      // The text is read and written asynchronously; a stylesheet without the rule is left as it
      // is.
      styleSheet.getText().onSuccess { text -> setProperty(text, selector, declaration.propertyName, value)?.let { styleSheet.setText(it) } }
    }
    true
  }

  /** The stylesheet text with the property set in the first rule of the selector, or null without such a rule. */
  internal fun setProperty(text: String, selector: String, name: String, value: CharSequence?): String? {
    var ruleStart = 0
    while (true) {
      val open = text.indexOf('{', ruleStart)
      if (open < 0) return null
      // An unclosed last rule runs to the end of the text.
      val close = text.indexOf('}', open).let { if (it < 0) text.length else it }
      // The selector is the text from the end of the previous rule to '{', after its last comment,
      // trimmed, and must match exactly.
      if (text.substring(ruleStart, open).substringAfterLast("*/").trim() == selector) {
        val body = text.substring(open + 1, close)
        // A name must follow the body start, ';' or whitespace, so "color" never matches inside
        // "background-color"; group 3 is the value.
        val declaration = Regex("(^|[;\\s])(" + Regex.escape(name) + "\\s*:)([^;]*)(;|$)").find(body)
        // Replacing keeps the name and ';': ' a: 1;' with value 2 gives ' a: 2;'.
        val newBody = when {
          // Adding: ' color: red; ' with margin and 0 gives ' color: red; margin: 0; '.
          declaration == null -> if (value == null) body else body.trimEnd() + " $name: $value; "
          // Removal spans the name through ';' and the spaces after it: ' a: 1; b: 2' without a
          // gives ' b: 2'.
          value == null -> body.removeRange(declaration.groups[2]!!.range.first, (declaration.range.last + 1..body.length).first { it == body.length || body[it] != ' ' })
          else -> body.replaceRange(declaration.groups[3]!!.range, " $value")
        }
        return text.substring(0, open + 1) + newBody + text.substring(close)
      }
      // Scanning resumes after this rule's '}'; with no further '{', null is returned.
      ruleStart = close + 1
    }
  }
}
