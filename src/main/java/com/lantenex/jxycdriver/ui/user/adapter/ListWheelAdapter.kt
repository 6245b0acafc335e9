/*
 * Exposes a fixed string list to the wheel picker; each wheel index maps directly to the same list
 * position.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import com.contrarywind.adapter.WheelAdapter

/**
 * 滚轮选择器的文字列表
 */
class ListWheelAdapter(private val items: List<String>) : WheelAdapter<String> {
    override fun getItemsCount(): Int = items.size

    override fun getItem(index: Int): String = items[index]
}
