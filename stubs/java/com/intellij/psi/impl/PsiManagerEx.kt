// Stand-in for the IDE platform's PSI manager with its file manager.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager

class PsiManagerEx(project: Project) : PsiManager(project) {
  /**
   * The manager itself here, not a separate file manager.
   */
  val fileManager: PsiManager get() = this

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): PsiManagerEx = project.getService(PsiManagerEx::class.java)
  }
}
