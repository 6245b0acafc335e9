/*
 * Binds evaluation rows: the comment text, the date, a tinted star rating and a nested
 * flex-wrapped list of template tags split from a pipe-separated string. The nested RecyclerView
 * is configured once per created holder, while each bind gives it a fresh TemplateAdapter.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.TimeUtils
import com.google.android.flexbox.FlexboxLayoutManager
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Evaluate

class EvaluateAdapter(mData: ArrayList<Evaluate>) : HFRecyclerAdapter<Evaluate>(mData, R.layout.item_list_evaluate) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Only normal rows contain the nested list; header and footer holders from the base class
        // are skipped. The Flexbox manager wraps tags across lines, and turning off nested
        // scrolling leaves scrolling to the outer list.
        if (viewType == TYPE_NORMAL) {
            val rv = holder.bind<RecyclerView>(R.id.mRecyclerView)
            rv.setHasFixedSize(true)
            rv.isNestedScrollingEnabled = false
            rv.layoutManager = FlexboxLayoutManager(context)
        }
        return holder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Evaluate) {
        val tvContent = holder.bind<TextView>(R.id.tv_content)
        if (data.detail.isNullOrEmpty()) {
            CommonUtils.hideView(tvContent)
        } else {
            tvContent.text = data.detail
            CommonUtils.showView(tvContent)
        }

        // The time is reformatted to a date without the clock part; a null createTime passes null
        // to setText.
        holder.setText(R.id.tv_time,
                if (data.createTime != null) TimeUtils.formatTime(TimeUtils.parseTime(data.createTime!!), "yyyy-MM-dd") else null)

        val rbScore = holder.bind<RatingBar>(R.id.rb_score)
        // A null score shows zero stars.
        rbScore.rating = if (data.serviceScore != null) data.serviceScore!!.toFloat() else 0f

        val drawable = rbScore.progressDrawable
        if (drawable is LayerDrawable) {
            if (drawable.numberOfLayers > 1) {
                // Layer 2 of a RatingBar's progress drawable holds the filled stars, so SRC_ATOP
                // tints only those with the fixed color.
                drawable.getDrawable(2).setColorFilter(Color.parseColor("#FBCB52"), PorterDuff.Mode.SRC_ATOP)
            }
        }

        val templates = ArrayList<String>()
        val templateStr = data.templateContent
        if (!templateStr.isNullOrEmpty()) {
            // For example, "A|B" gives two tags; empty pieces from doubled or trailing pipes are
            // kept.
            templates.addAll(templateStr!!.split("|"))
        }
        val rvTemplate = holder.bind<RecyclerView>(R.id.mRecyclerView)
        // Each bind sets a new adapter, so a recycled row never shows the previous row's tags.
        rvTemplate.adapter = TemplateAdapter(templates)
        if (templates.isEmpty()) {
            CommonUtils.hideView(rvTemplate)
        } else {
            CommonUtils.showView(rvTemplate)
        }

        // With neither text nor tags, the content view is shown empty rather than hidden, so the
        // row still reserves its space.
        if (data.detail.isNullOrEmpty() && data.templateContent.isNullOrEmpty()) {
            tvContent.text = ""
            CommonUtils.showView(tvContent)
        }
    }
}
