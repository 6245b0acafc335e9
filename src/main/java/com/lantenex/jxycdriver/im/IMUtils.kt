/*
 * Opens a one-to-one chat. The cached user info is refreshed first so the conversation shows the
 * given name and avatar; a null avatar becomes an empty Uri.
 */
package com.lantenex.jxycdriver.im

import android.content.Context
import android.net.Uri
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo

/**
 * 聊天
 */
object IMUtils {
    /**
     * 打开与 [targetId] 的单聊，先记下对方的昵称和头像
     */
    fun startChatActivity(context: Context, targetId: String, nickName: String?, avatar: String?) {
        RongIM.getInstance().refreshUserInfoCache(UserInfo(targetId, nickName, Uri.parse(avatar ?: "")))
        RongIM.getInstance().startConversation(context, Conversation.ConversationType.PRIVATE, targetId, nickName, null)
    }
}
