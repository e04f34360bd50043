/*
 * Blocks a plugin from being unloaded at runtime while live edit is in use. When the IDE asks
 * whether a plugin may unload, this checks whether it contributes update-configuration or
 * PSI-synchronizer extensions and, if so, throws when any open project has an active live edit
 * configuration.
 */
package com.jetbrains.liveEdit

import com.intellij.ide.plugins.CannotUnloadPluginException
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.liveEdit.update.UpdateConfigurationProvider

class LiveEditUnloadListener : DynamicPluginListener {

  override fun checkUnloadPlugin(pluginDescriptor: IdeaPluginDescriptor) {
    // Only this descriptor type exposes the extensions map, so other descriptors pass without
    // checks.
    if (pluginDescriptor !is IdeaPluginDescriptorImpl) return

    val extensionsMap = pluginDescriptor.extensions
    // Extensions are looked up by extension point name, and a missing or empty list counts as
    // none.
    val pluginHasExtensions =
      if (extensionsMap != null) {
        val updateExtensions = extensionsMap[UpdateConfigurationProvider.EP_NAME.name]
        val psiExtensions = extensionsMap[PsiSynchronizer.EP_NAME.name]

        (updateExtensions != null && updateExtensions.size > 0) || (psiExtensions != null && psiExtensions.size > 0)
      } else {
        false
      }

    if (pluginHasExtensions) {
      val projectManager = ProjectManager.getInstance()
      for (project in projectManager.openProjects) {
        // One active configuration in any open project is enough to refuse the unload.
        if (LiveEditManager.getActiveConfigurations(project).findAny().isPresent) {
          throw CannotUnloadPluginException("Plugin is not unload-safe because of the started debug session with live edit extension")
        }
      }
    }
  }
}
