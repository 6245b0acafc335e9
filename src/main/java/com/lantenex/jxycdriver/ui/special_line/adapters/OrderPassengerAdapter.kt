/*
 * Binds Passenger items into a grid cell with an avatar and a name. A selected passenger gets an
 * accent-coloured border on the avatar, and both views take on the passenger's selected state.
 * Unselected passengers get a border colour of 0.
 */
package com.lantenex.jxycdriver.ui.special_line.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Passenger
import android.support.v4.content.ContextCompat

class OrderPassengerAdapter(mData: ArrayList<Passenger>) : HFRecyclerAdapter<Passenger>(mData, R.layout.item_grid_passenger) {

    /**
     * Both branches are needed because cells are reused. Without the reset, a cell rebound to an
     * unselected passenger would keep the accent border.
     */
    override fun onBind(holder: ViewHolder, position: Int, mBean: Passenger) {
        val v:SimpleDraweeView = holder.bind(R.id.headView)
        // Selected passengers get an accent-coloured avatar border
        if (mBean.isSelected) {
            // If the hierarchy has no rounding params, the safe call skips the colour change and
            // null is set back.
            val roundingParams = v.hierarchy.roundingParams
            roundingParams?.borderColor = ContextCompat.getColor(context,R.color.colorAccent)
            // The changed params take effect only once set back on the hierarchy.
            v.hierarchy.roundingParams = roundingParams
        } else {
            val roundingParams = v.hierarchy.roundingParams
            // Colour 0 is fully transparent in ARGB, so the border stops showing.
            roundingParams?.borderColor = 0
            v.hierarchy.roundingParams = roundingParams
        }
        v.setImageURI(mBean.avatar)
        // Applied to both the avatar and the name so any selected-state styling on those views
        // matches the model.
        v.isSelected = mBean.isSelected
        val tvName : TextView = holder.bind(R.id.tv_name)
        tvName.text = mBean.nickName
        tvName.isSelected = mBean.isSelected

    }

}
