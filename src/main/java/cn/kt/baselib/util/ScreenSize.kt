/*
 * Screen size in pixels from a Context; the Fragment and View forms delegate to it.
 */
package cn.kt.baselib.util

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import android.view.WindowManager

fun Context.screenWidth(): Int {
    val dm = resources.displayMetrics
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(dm)
    return dm.widthPixels// 屏幕宽度
}

fun Fragment.screenWidth(): Int {
    // Returns 0 while no activity is attached.
    return activity?.screenWidth() ?: 0
}

fun View.screenWidth(): Int {
    return context.screenWidth()
}

fun Context.screenHeight(): Int {
    val dm = resources.displayMetrics
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(dm)
    return dm.heightPixels// 屏幕高度
}

fun Fragment.screenHeight(): Int {
    return context?.screenHeight() ?: 0
}

fun View.screenHeight(): Int {
    return context.screenHeight()
}
