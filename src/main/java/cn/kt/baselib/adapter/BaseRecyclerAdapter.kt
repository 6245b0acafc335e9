/*
 * Base RecyclerView adapter: subclasses supply a layout id and implement `onBind`, and every view
 * type inflates that same layout into a `ViewHolder`. On each bind it attaches a click listener,
 * unless `disableItemClick` returns true. That listener reports the bound position to the
 * registered `OnItemClickListener`. The item count follows `mData.size`, so changes to the list
 * need the usual notify calls.
 */
package cn.kt.baselib.adapter

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder
import kotlin.properties.Delegates

/**
 * Adapter基类
 * @param mData          数据
 * @param mLayoutId      Item 布局文件ID
 */
abstract class BaseRecyclerAdapter<T>(var mData: ArrayList<T>, @LayoutRes private var mLayoutId: Int) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Stays null until a setter runs; clicks before then do nothing.
     */
    protected var mOnItemClickListener: OnItemClickListener? = null

    abstract fun onBind(holder: ViewHolder, position: Int, data: T)

    open fun disableItemClick(): Boolean {
        return false
    }

    /**
     * Reading this before the first `onCreateViewHolder` assigns it throws
     * `IllegalStateException`.
     */
    var context: Context by Delegates.notNull()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        // A non-positive id falls back to `simple_list_item_1`, and the field is overwritten so
        // later holders use the fallback too.
        if (mLayoutId <= 0) {
            mLayoutId = android.R.layout.simple_list_item_1
        }
        // Passing false leaves attaching to RecyclerView, while `parent` still supplies the layout
        // params.
        val view = LayoutInflater.from(parent.context).inflate(mLayoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //回调 vh 和 数据类
        if (!disableItemClick()) attachClickListener(holder, position)
        onBind(holder, position, mData[position])
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    /**
     * Wraps the lambda so both setters share one field; whichever call runs last wins.
     */
    fun setOnItemClickListener(listener: ((View?, Int) -> Unit)) {
        this.mOnItemClickListener = object : OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                listener.invoke(view, position)
            }
        }
    }

    private fun attachClickListener(holder: ViewHolder?, position: Int) {
        holder?.let { viewHolder ->
            viewHolder.itemView?.setOnClickListener {
                // The listener is read at click time, so setting it after binding still takes
                // effect.
                mOnItemClickListener?.let {
                    mOnItemClickListener?.onItemClick(viewHolder.itemView, position)
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)

    }
}
