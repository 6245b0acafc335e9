package com.lantenex.jxycdriver.ui.express_car.adapters

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Passenger

class OrderPassengerAdapter(mData: ArrayList<Passenger>) : HFRecyclerAdapter<Passenger>(mData, R.layout.item_grid_passenger) {

    override fun onBind(holder: ViewHolder, position: Int, data: Passenger) {
        val headView = holder.bind<SimpleDraweeView>(R.id.headView)
        if (data.isSelected) {
            // If roundingParams is null, the border is left unchanged. Colour 0 is fully
            // transparent, which removes the highlight on an unselected, recycled cell. The changed
            // params take effect only once set back on the hierarchy.
            headView.hierarchy.roundingParams = headView.hierarchy.roundingParams?.setBorderColor(ContextCompat.getColor(context,R.color.color_9d8))
        }else {
            headView.hierarchy.roundingParams = headView.hierarchy.roundingParams?.setBorderColor(0)
        }
        headView.setImageURI(data.avatar)
        // The avatar and name both take the passenger's selected state.
        headView.isSelected = data.isSelected
        val tv_name = holder.bind<TextView>(R.id.tv_name)
        tv_name.text = data.nickName
        tv_name.isSelected = data.isSelected

    }
}
