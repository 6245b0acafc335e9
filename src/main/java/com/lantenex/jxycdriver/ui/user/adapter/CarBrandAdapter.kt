/*
 * Lists car brands with icon and name, and highlights one brand by recoloring its name. Selection
 * changes go through partial rebinds: setSelected and cancelSelect post a Boolean payload with
 * notifyItemChanged. The payload overload of onBindViewHolder then applies the color and records
 * the selected position, which cancelSelect later uses to clear the highlight.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.CarBrand

class CarBrandAdapter(mData: ArrayList<CarBrand>) : BaseRecyclerAdapter<CarBrand>(mData, R.layout.item_list_car_brand) {
    private var lastSelectPosition: Int = 0

    init {
        // -1 means no row is selected; it replaces the 0 default.
        lastSelectPosition = -1
    }

    override fun onBind(holder: ViewHolder, position: Int, data: CarBrand) {
        holder.setImageURI(R.id.sdv_icon, data.icon)
        holder.setText(R.id.tv_name, data.name)
    }


    /**
     * For example, setSelected(3, true) colors row 3 with the accent color and stores 3. A later
     * false payload on any row resets the stored position to -1.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isNotEmpty()) {
            val obj = payloads[0]
            if (obj is Boolean) {
                val selected = obj
                this.lastSelectPosition = if (!selected) -1 else position
                val colorId = if (selected) R.color.colorAccent else R.color.color_33
                val tv = holder.bind<TextView>(R.id.tv_name)
                tv.setTextColor(ContextCompat.getColor(context, colorId))
            }
        }
    }

    fun setCarBrandBeans(carBrandBeans: List<CarBrand>) {
        mData.clear()
        mData.addAll(carBrandBeans)
        // A full refresh does not reset lastSelectPosition, so it can still point at an old row.
        notifyDataSetChanged()
    }

    /**
     * Does not clear an earlier highlight; call cancelSelect first to keep a single selection.
     */
    fun setSelected(position: Int, selected: Boolean) {
        notifyItemChanged(position, selected)
    }

    fun cancelSelect() {
        if (lastSelectPosition == -1)
            return
        notifyItemChanged(lastSelectPosition, false)
    }
}
