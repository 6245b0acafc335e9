/*
 * Displays one notice from intent extras "title", "time" and "url". The title and formatted time
 * go in TextViews, and the page loads in a BaseWebView.
 */
package com.lantenex.jxycdriver.ui.user

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.utils.TimeUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.views.BaseWebView

class NoticeDetailActivity : BaseTitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_detail_layout)
        title = "公告详情"
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("title")
        // The raw time string goes through TimeUtils.formatTime before display.
        findViewById<TextView>(R.id.tvTime).text = TimeUtils.formatTime(intent.getStringExtra("time"))

        findViewById<BaseWebView>(R.id.mBaseWebView).loadMessageUrl(intent.getStringExtra("url"), false)
    }

}
