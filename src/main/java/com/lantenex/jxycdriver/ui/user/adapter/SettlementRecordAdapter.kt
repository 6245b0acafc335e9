/*
 * Binds each SettlementRecord into a row showing an audit status label, the creation time and the
 * applied amount. The label's text and colour are picked from auditState. The amount is shown as
 * "¥" followed by the base library's formatMoney output.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.formatMoney
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.SettlementRecord

/**
 * 功能描述：结算记录列表Adapter
 */
class SettlementRecordAdapter(mData: ArrayList<SettlementRecord>) : HFRecyclerAdapter<SettlementRecord>
(mData, R.layout.item_list_settlement_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: SettlementRecord) {
        val tvType = holder.bind<TextView>(R.id.tv_type)
        // States 0, 1 and 2 each set both text and colour. Any other value sets only the text and
        // leaves the view's colour as it already is.
        when (data.auditState) {
            0 -> {
                tvType.text = "待审核"
                tvType.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            }
            1 -> {
                tvType.text = "已提现"
                tvType.setTextColor(ContextCompat.getColor(context, R.color.color_33))
            }
            2 -> {
                tvType.text = "已拒绝"
                tvType.setTextColor(ContextCompat.getColor(context, R.color.red))
            }
            else -> {
                tvType.text = "未知状态"
            }
        }
        holder.setText(R.id.tv_time, data.createTime)
        // Only the "¥" prefix is added here; the digits come from formatMoney.
        holder.setText(R.id.tv_price, "¥" + data.applyMoney.formatMoney())
    }
}
