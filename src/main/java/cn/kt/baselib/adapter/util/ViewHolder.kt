/*
 * Wraps a row view and gives typed access to its children by id. Each lookup is cached, so
 * repeated setText, setImageURI or setOnClickListener calls on the same id skip findViewById after
 * the first hit.
 */
package cn.kt.baselib.adapter.util

import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val mConvertView: View = view

    /**
     * Finds a child view by id, caching lookups in the root view's tag.
     */
    fun <T : View> bind(viewId: Int): T {
        // The cache lives in the root view's tag, so that tag must be either unset or this
        // SparseArray; anything else fails the cast.
        var array: SparseArray<View>? = mConvertView.tag as SparseArray<View>?
        if (array == null) {
            array = SparseArray<View>()
            mConvertView.tag = array
        }
        var view: View? = array.get(viewId)
        if (view == null) {
            // An id that is not found stores null, so the search runs again on every later call.
            view = mConvertView.findViewById(viewId)
            array.put(viewId, view)
        }
        // Unchecked cast: asking for the wrong T fails where the caller uses the result.
        return view as T
    }

    fun setText(resId: Int, text: CharSequence?) {
        // Views of another type are left untouched, with no error.
        if (bind<View>(resId) is TextView) {
            (bind<View>(resId) as TextView).setText(text)
        }
    }

    fun setText(resId: Int, text: CharSequence?, type: TextView.BufferType?) {
        if (bind<View>(resId) is TextView) {
            (bind<View>(resId) as TextView).setText(text, type)
        }
    }

    fun setImageURI(@IdRes resId: Int, url: String?) {
        if (bind<View>(resId) is SimpleDraweeView) {
            (bind<View>(resId) as SimpleDraweeView).setImageURI(url)
        }
    }


    fun setOnClickListener(@IdRes resId: Int, l: View.OnClickListener) {
        // There is no type check here: whatever view has this id takes the listener.
        bind<View>(resId).setOnClickListener(l)
    }
}
