package com.lantenex.jxycdriver.models

/**
 * Equality and copy compare only id; body fields are ignored.
 */
data class NoticeMsg(
    val id: String? = ""//消息id
) {
    val title: String? = ""//消息标题
    var messageIsRead: Int? = 0//是否已阅读消息:0未阅读，1是已阅读
    var noticeIsRead: Int? = 0//是否已阅读公告:0未阅读，1是已阅读
    val createTime: String? = ""//发送消息时间
    val coverPlan: String? = ""//图片
    val content: String? = ""//内容
    val isMessage: Int? = 0//是否消息:0公告，1是消息
}
