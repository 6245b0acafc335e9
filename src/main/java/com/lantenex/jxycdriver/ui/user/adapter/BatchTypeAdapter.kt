/*
 * Binds each CarModel to one item_list_batch_type row, showing only its modelName in tv_name.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.CarModel

/**
 * 车型列表（所选品牌下的车型）
 */
class BatchTypeAdapter(mData: ArrayList<CarModel>) : BaseRecyclerAdapter<CarModel>(mData, R.layout.item_list_batch_type) {
    override fun onBind(holder: ViewHolder, position: Int, data: CarModel) {
        holder.setText(R.id.tv_name, data.modelName)
    }
}
