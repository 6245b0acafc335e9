/*
 * Shows the special-line order list by placing one SLOrderListFragment into the container view,
 * under the title "订单".
 */
package com.lantenex.jxycdriver.ui.special_line

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.special_line.orderlist.SLOrderListFragment

//专线订单列表
class SLOrderListActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_order_list)
        setTitle("订单")

        val fragment = SLOrderListFragment()
        // Set before the fragment is added, so it is already flagged as visible to the user when
        // it attaches.
        fragment.setUserVisibleHint(true)
        // replace removes whatever fragment the container holds and adds this one under the tag
        // "content".
        supportFragmentManager.beginTransaction()
                .replace(R.id.container,fragment,"content")
                .commit()
    }
}
