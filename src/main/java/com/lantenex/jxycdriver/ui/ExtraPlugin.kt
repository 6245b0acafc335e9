/*
 * Swaps in the system upload icon and its own title; choosing and sending the file stay inherited
 * from FilePlugin.
 */
package com.lantenex.jxycdriver.ui

import android.content.Context
import android.graphics.drawable.Drawable
import io.rong.imkit.widget.provider.FilePlugin

/**
 * PluginExtension 加在最后的插件，替换 kit 的 FilePlugin：选一个文件发到会话里
 */
class ExtraPlugin : FilePlugin() {
    override fun obtainDrawable(context: Context): Drawable = context.resources.getDrawable(android.R.drawable.ic_menu_upload)

    override fun obtainTitle(context: Context) = "文件"
}
