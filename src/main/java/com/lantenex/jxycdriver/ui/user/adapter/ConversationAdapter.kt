/*
 * Extends the IM kit's conversation list adapter. On each bind it pushes the conversation's target
 * id, title and icon into RongIM's user-info cache, then draws the avatar as a circle with Glide.
 * When there is no icon URL it falls back to a default avatar.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.lantenex.jxycdriver.R
import io.rong.imkit.RongIM
import io.rong.imkit.model.UIConversation
import io.rong.imkit.widget.adapter.ConversationListAdapter
import io.rong.imlib.model.UserInfo

class ConversationAdapter(private val context: Context) : ConversationListAdapter(context) {

    override fun bindView(v: View?, position: Int, data: UIConversation?) {
        super.bindView(v, position, data)
        if(data!=null) {
            RongIM.getInstance().refreshUserInfoCache(
                    UserInfo(data.conversationTargetId, data.uiConversationTitle, data.iconUrl))
            // Relies on the base bindView having stored its ViewHolder in the view's tag; v must
            // be non-null here.
            val holder = v!!.tag as ConversationListAdapter.ViewHolder
            if (data.iconUrl != null) {
                Glide.with(context).load(data.iconUrl)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(holder.leftImageView)
            } else {
                // The cast selects the String overload of setAvatar.
                holder.leftImageView.setAvatar(null as String?, R.mipmap.default_avatar)
            }
        }
    }
}
