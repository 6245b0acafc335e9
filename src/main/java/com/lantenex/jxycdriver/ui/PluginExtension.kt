/*
 * Builds the plugin list for a conversation. It takes the default module's plugins, removes every
 * FilePlugin and ImagePlugin, and then appends the app's location, gallery and extra plugins at
 * the end of the list.
 */
package com.lantenex.jxycdriver.ui

import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.plugin.IPluginModule
import io.rong.imkit.plugin.ImagePlugin
import io.rong.imkit.widget.provider.FilePlugin
import io.rong.imlib.model.Conversation

/**
 * 覆写kit 库的 ImagePlugin 和 FilePlugin
 */
open class PluginExtension : DefaultExtensionModule() {

    override fun getPluginModules(conversationType: Conversation.ConversationType?): MutableList<IPluginModule> {
        val pluginModules = super.getPluginModules(conversationType)
        // Removal goes through the iterator so the list can shrink while it is walked; removing
        // inside a for-each loop over the list would throw ConcurrentModificationException.
        val iterator = pluginModules.iterator()
        while (iterator.hasNext()) {
            val iPluginModule = iterator.next()
            if (iPluginModule is FilePlugin) {
                iterator.remove()
            }
            if (iPluginModule is ImagePlugin) {
                iterator.remove()
            }
        }
        pluginModules.add(LocationPlugin())
        pluginModules.add(GalleryPlugin())
        pluginModules.add(ExtraPlugin())
        return pluginModules
    }

}
