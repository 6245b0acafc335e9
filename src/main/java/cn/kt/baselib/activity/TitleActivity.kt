/*
 * Wraps each content view inside a shared title layout. Every setContentView overload first
 * installs activty_base_title, places the caller's layout or view into its root_layout, and then
 * makes the left text view a back button that finishes the activity. setTitle writes to the title
 * text view, and the title views are looked up lazily, so they should not be read before
 * setContentView runs.
 */
package cn.kt.baselib.activity

import android.support.annotation.LayoutRes
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.R
import org.jetbrains.anko.find

/**
 * 标题activity,可以使用标题。需要使用标题进入集成这个类
 */
open class TitleActivity : BaseActivity() {

    val rootLayout by lazy {
        find<LinearLayout>(R.id.root_layout)
    }

    protected open val titleLayout by lazy {
        findViewById<View>(R.id.titleLayout)
    }
    protected open val tv_left by lazy {
        findViewById<TextView>(R.id.tv_left)
    }

    protected open val tv_title by lazy {
        findViewById<TextView>(R.id.tv_title)
    }

    protected open val tv_right by lazy {
        findViewById<TextView>(R.id.tv_right)
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        super.setContentView(R.layout.activty_base_title)
        // Passing true attaches the inflated layout directly into root_layout, inside the title
        // layout.
        layoutInflater.inflate(layoutResID, rootLayout, true)
        initLeft()
    }

    override fun setContentView(view: View?) {
        super.setContentView(R.layout.activty_base_title)
        view?.let {
            rootLayout.addView(it)
        }
        initLeft()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(R.layout.activty_base_title)
        view?.let {
            // When params is null the view is not added at all.
            if (params != null) {
                rootLayout.addView(it, params)
            }
        }
        initLeft()
    }

    override fun setTitle(title: CharSequence?) {
        // super is not called, so only the title text view receives the new title.
        tv_title.text = title
    }

    private fun initLeft() {
        tv_left.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_back, 0, 0, 0)
        tv_left.setOnClickListener {
            finish()
        }
    }
}
