/*
 * Replaces the default location plugin in the chat input bar: tapping it opens ChatMapActivity
 * from the current fragment, and the icon and title come from the app's resources.
 */
package com.lantenex.jxycdriver.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.app.Fragment
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.express_car.ChatMapActivity
import io.rong.imkit.RongExtension
import io.rong.imkit.plugin.DefaultLocationPlugin
import org.jetbrains.anko.intentFor

class LocationPlugin : DefaultLocationPlugin() {
    override fun onClick(currentFragment: Fragment?, extension: RongExtension?) {
        // With a null fragment nothing starts; otherwise the map result comes back to that
        // fragment's onActivityResult under request code 134.
        currentFragment?.startActivityForResult(
            currentFragment.requireActivity().intentFor<ChatMapActivity>(),
            134
        )
    }

    override fun obtainDrawable(context: Context?): Drawable {
        return context!!.resources!!.getDrawable(R.drawable.position_fill)
    }

    override fun obtainTitle(context: Context?): String {
        return "定位"
    }
}
