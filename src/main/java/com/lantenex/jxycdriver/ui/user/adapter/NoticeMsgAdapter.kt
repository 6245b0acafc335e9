/*
 * Binds each NoticeMsg to a row that is either a system message or a platform notice, chosen by
 * isMessage == 1. The unread marker tv_msg_state is shown or hidden from the read flags. Messages
 * show their content and hide the image. Notices show their title and a cover image.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.view.View
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.TimeUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.NoticeMsg

class NoticeMsgAdapter(mData: ArrayList<NoticeMsg>) :
    HFRecyclerAdapter<NoticeMsg>(mData, R.layout.item_list_notice_msg) {
    override fun onBind(holder: ViewHolder, position: Int, data: NoticeMsg) {
        val tvMsgState = holder.bind<View>(R.id.tv_msg_state)
        val isRead = data.messageIsRead
        val isMsg = data.isMessage
        // Marker cases: a message with messageIsRead 1 hides it. Otherwise, noticeIsRead 1 shows
        // it only for a message and hides it for a notice. Any other noticeIsRead value shows it.
        if(isRead == 1 && isMsg == 1){
            CommonUtils.hideView(tvMsgState)
        }else{
            val read = data.noticeIsRead
            if (read == 1){
                if(data.isMessage == 1){
                    CommonUtils.showView(tvMsgState)
                }else{
                    CommonUtils.hideView(tvMsgState)
                }
            }else{
                CommonUtils.showView(tvMsgState)
            }
        }

        holder.setText(R.id.tv_msg_type, if (data.isMessage == 1) { "系统消息" } else{ "平台公告" })
        holder.setText(R.id.tv_content, if(data.isMessage == 1) data.content else data.title)
        holder.setText(R.id.tv_time, TimeUtils.formatTime(data.createTime))

        val imageView = holder.bind<SimpleDraweeView>(R.id.imageView)
        if(data.isMessage == 1) {
            CommonUtils.hideView(imageView)
        }else{
            CommonUtils.showView(imageView)
            // A coverPlan that already starts with "http" is used as is; otherwise it is appended
            // to ApiEndpoints.baseUrl.
            imageView.setImageURI( if(data.coverPlan.orEmpty().startsWith("http")) data.coverPlan else ApiEndpoints.baseUrl + data.coverPlan)
        }
    }

}
