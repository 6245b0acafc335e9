/*
 * Binds each task row to the item_task_item layout, filling a description line and a button whose
 * enabled state and label come from the task's state and subNum.
 */
package com.lantenex.jxycdriver.ui.task.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.TaskModel

class TaskAdapter(mData: ArrayList<TaskModel>) : HFRecyclerAdapter<TaskModel>(mData, R.layout.item_task_item) {

    override fun onBind(holder: ViewHolder, position: Int, data: TaskModel) {
        holder.setText(R.id.tv_task_des, "${data.a}点到${data.b}点完成${data.c}单，奖励${data.d}元")
        val button = holder.itemView.findViewById<TextView>(R.id.task_button)
        // Only state 0 leaves the button clickable and shows how many orders are still missing
        // from subNum; any other state disables it and shows a fixed label.
        button.isEnabled = data.state == 0
        button.text = if (data.state != 0) "已获得" else "还差${data.subNum}单"
    }

}
