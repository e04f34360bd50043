package com.jetbrains.liveEdit

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.jetbrains.concurrency.Promise

/**
 * Copies saved files to where the application serves them from (a remote host, say) before its pages reload.
 * Without a registered deployer the pages are served from the project itself.
 */
abstract class Deployer {
  abstract fun deploy(file: VirtualFile, project: Project, showBalloon: Boolean): Promise<*>

  abstract fun deploy(file: PsiFile, showBalloon: Boolean): Promise<*>

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<Deployer>("com.jetbrains.liveEdit.deployer")

    // Only the first registered extension is used and any others are ignored; null when none is
    // registered.
    @JvmStatic fun getInstance(): Deployer? = EP_NAME.extensions.firstOrNull()
  }
}
