/*
 * Binds each income Record to a row showing a type label, its creation time and the amount with a
 * currency sign.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Record

class IncomeRecordAdapter(mData: ArrayList<Record>) : HFRecyclerAdapter<Record>(mData, R.layout.item_list_income_record) {
    override fun onBind(holder: ViewHolder, position: Int, data: Record) {
        holder.bind<TextView>(R.id.tv_type).apply {
            // A null or empty remark falls back to a fixed default label.
            text = if (data.remark.isNullOrEmpty()) "快车订单" else data.remark
        }
        holder.setText(R.id.tv_time, data.createTime)
        holder.setText(R.id.tv_price, "\u00a5" + CommonUtils.formatNumber(data.money))
    }
}
