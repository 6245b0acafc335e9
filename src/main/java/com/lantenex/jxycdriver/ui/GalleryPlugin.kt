/*
 * Supplies the image-picking chat plugin with its own icon and the title "图片" by overriding
 * ImagePlugin's two display hooks.
 */
package com.lantenex.jxycdriver.ui

import android.content.Context
import android.graphics.drawable.Drawable

import com.lantenex.jxycdriver.R

import io.rong.imkit.plugin.ImagePlugin

class GalleryPlugin : ImagePlugin() {
    override fun obtainDrawable(context: Context?): Drawable = context!!.resources!!.getDrawable(R.drawable.photo)
    override fun obtainTitle(context: Context?) = "图片"
}
