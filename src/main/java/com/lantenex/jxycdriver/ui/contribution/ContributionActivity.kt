/*
 * Hosts ContributionListFragment under the tag "content", in the container of the reused
 * order-list layout.
 */
package com.lantenex.jxycdriver.ui.contribution

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.lantenex.jxycdriver.R

/**
 * 贡献分记录：首页"贡献分"打开，页面内容是 ContributionListFragment
 */
class ContributionActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_order_list)
        setTitle("贡献分记录")

        val fragment = ContributionListFragment()
        // No pager hosts this fragment to set its visibility hint, so it is marked visible before
        // being added.
        fragment.setUserVisibleHint(true)
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, "content")
                .commit()
    }
}
