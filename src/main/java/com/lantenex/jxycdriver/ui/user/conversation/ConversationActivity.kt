/*
 * Sets the page title from the "title" query parameter of the launching URI. Without a URI or that
 * parameter, the title becomes null.
 */
package com.lantenex.jxycdriver.ui.user.conversation

import android.os.Bundle
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity

/**
 * 聊天页面，由 RongIM.startConversation 打开（rong://包名/conversation/类型?targetId=..&title=..）：
 * 融云的 ConversationFragment，插件是 MApplication 注册的 PluginExtension
 */
class ConversationActivity : BaseTitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        title = intent.data?.getQueryParameter("title")
    }
}
