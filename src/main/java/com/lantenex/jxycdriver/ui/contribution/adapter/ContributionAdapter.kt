/*
 * Fills each item_contribution row from a ContributionRecord, showing its title, creation time and
 * a signed score coloured by its sign.
 */
package com.lantenex.jxycdriver.ui.contribution.adapter

import android.graphics.Color
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.ContributionRecord

class ContributionAdapter(mData: ArrayList<ContributionRecord>) : HFRecyclerAdapter<ContributionRecord>(mData, R.layout.item_contribution) {
    override fun onBind(holder: ViewHolder, position: Int, data: ContributionRecord) {
        holder.setText(R.id.tv_title, data.title)
        holder.setText(R.id.tv_time, data.createTime)

        val score = data.score

        // Only positive scores get a "+" prefix; negatives keep their own minus sign. For example,
        // 5 gives "+5分", -3 gives "-3分" and 0 gives "0分".
        val scoreText = "${if (score > 0) "+" else ""}${data.score}分"

        // Positive scores use the first colour; zero and negative scores use the second.
        holder.itemView.findViewById<TextView>(R.id.tv_score).setTextColor(Color.parseColor(if (data.score > 0) "#333333" else "#FF7D41"))

        holder.setText(R.id.tv_score, scoreText)
    }
}
