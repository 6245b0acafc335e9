/*
 * Reuses the income record row layout inside a header/footer adapter. The amount is shown as "-¥"
 * followed by the output of CommonUtils.formatMoney.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Record

/**
 * 扣款明细的行：原因（没有备注时为"扣款"）、时间和扣去的金额
 */
class DeductMoneyAdapter(mData: ArrayList<Record>) : HFRecyclerAdapter<Record>(mData, R.layout.item_list_income_record) {
    override fun onBind(holder: ViewHolder, position: Int, data: Record) {
        holder.setText(R.id.tv_type, if (data.remark.isNullOrEmpty()) "扣款" else data.remark)
        holder.setText(R.id.tv_time, data.createTime)
        holder.setText(R.id.tv_price, "-\u00a5" + CommonUtils.formatMoney(data.money))
    }
}
