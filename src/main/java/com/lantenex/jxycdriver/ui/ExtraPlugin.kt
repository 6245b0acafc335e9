package com.lantenex.jxycdriver.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.app.Fragment
import io.rong.imkit.RongExtension
import io.rong.imkit.plugin.IPluginModule

/**
 * PluginExtension 加在最后的插件。代码里没有它的功能，只显示按钮，点击不做事
 */
class ExtraPlugin : IPluginModule {
    override fun obtainDrawable(context: Context): Drawable = context.resources.getDrawable(android.R.drawable.ic_menu_more)

    override fun obtainTitle(context: Context) = "更多"

    override fun onClick(currentFragment: Fragment?, extension: RongExtension?) {
    }
}
