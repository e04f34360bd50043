package com.jetbrains.liveEdit.update

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SmartList
import com.intellij.util.Url
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm

/** Walks the scripts of a VM looking for the script of one file at a time. */
open class FileScriptProcessor(val debugProcess: JavaScriptDebugProcess<*>) {
  var file: VirtualFile? = null
    private set
  protected var scriptFound = false

  fun reset(file: VirtualFile) {
    this.file = file
    scriptFound = false
  }

  /**
   * False until reset has set a file.
   */
  fun isScriptFile(url: Url) = file != null && debugProcess.finder.findFile(url, debugProcess.session.project) == file

  /** Returns false to stop at the file's script. */
  open fun process(script: Script): Boolean {
    if (!isScriptFile(script.url)) return true
    onScriptFound(script)
    return false
  }

  /**
   * Overrides must keep setting scriptFound, since collect sorts files by it.
   */
  open fun onScriptFound(script: Script) {
    scriptFound = true
  }
}

/**
 * Sorts files into those loaded as scripts (effective), which can be hot-swapped, and those that reach the page
 * only through a script's source map (transformed), which cannot.
 */
class EffectiveFileScriptProcessor private constructor(debugProcess: JavaScriptDebugProcess<*>) : FileScriptProcessor(debugProcess) {
  val effectiveFiles: MutableList<VirtualFile> = SmartList()
  val transformedFiles: MutableList<VirtualFile> = SmartList()

  /**
   * Each file starts with reset, which clears scriptFound left over from the previous file.
   */
  private fun collect(files: Collection<VirtualFile>, vm: Vm): EffectiveFileScriptProcessor {
    val project = debugProcess.session.project
    for (file in files) {
      reset(file)
      var mapped = false
      vm.scriptManager.forEachScript { script ->
        mapped = mapped || script.sourceMapSources.any { debugProcess.finder.findFile(it, project) == file }
        process(script)
      }
      // A file with its own script is effective even when also mapped; a file with neither lands
      // in no list.
      if (scriptFound) effectiveFiles.add(file) else if (mapped) transformedFiles.add(file)
    }
    return this
  }

  companion object {
    /**
     * A new processor per call, so the lists never mix results of two calls.
     */
    @JvmStatic fun getEffective(files: Collection<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm) =
      EffectiveFileScriptProcessor(debugProcess).collect(files, vm)

    @JvmStatic fun getEffectiveFiles(files: Collection<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm): List<VirtualFile> =
      getEffective(files, debugProcess, vm).effectiveFiles
  }
}
