package com.lantenex.jxycdriver.ui.user.conversation

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.user.adapter.ConversationAdapter
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.rong.imkit.RongIM
import io.rong.imkit.fragment.ConversationListFragment
import io.rong.imkit.model.UIConversation
import io.rong.imkit.widget.adapter.ConversationListAdapter
import io.rong.imlib.model.Conversation
import okhttp3.ResponseBody

class UserConversationListFragment: ConversationListFragment(), RequestHelper {

    /**
     * Holds the clicked conversation and its type until the order-count reply arrives, then opens
     * it with the "type" extra.
     */
    class StartConversationSubscriber(private val showError: Boolean,
                                      private val helper: RequestHelper,
                                      view: RequestHelper,
                                      private val fragment: UserConversationListFragment,
                                      private val type: Conversation.ConversationType,
                                      private val conversation: UIConversation)
        :ResponseSubscriber<Int>(view) {

        override fun onSuccess(count: Int?, msg: String?) {
            // A null count is treated as zero, so a count of 3 sends type 0, while 0 or null sends
            // type 1.
            var sendOrder = 0
            // type 1 when there is no order count above zero
            if ((count ?: 0) <= 0) {
                sendOrder = 1
            }
            val bundle = Bundle().apply {
                putInt("type", sendOrder)
            }
            // The chat opens only after the order-count request succeeds; a failed request leaves
            // the list as it is.
            RongIM.getInstance().startConversation(
                fragment.activity,
                type,
                conversation.conversationTargetId,
                conversation.uiConversationTitle,
                bundle
            )
        }

        override fun shouldShowError(): Boolean {
            return showError
        }

        override fun onFailure(errorCode: Int, msg: String) {
            super.onFailure(errorCode, msg)
        }
    }

    private var adapter: ConversationListAdapter? = null

    override fun onPortraitItemClick(view: View?, data: UIConversation) {
        val conversationType = data.conversationType
        data.setUnReadMessageCount(0)
        openConversation(conversationType, data)
    }

    override fun onResolveAdapter(context: Context): ConversationListAdapter {
        adapter = ConversationAdapter(context)
        // Kept so onItemClick can look up items; it must be set by this call before any click
        // arrives.
        return adapter!!
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Clicks outside the adapter's item range are ignored.
        if (position < 0 || position >= adapter!!.count)
            return
        val conversation = adapter!!.getItem(position) as UIConversation
        val conversationType = conversation.conversationType
        // The unread badge is cleared locally before the request, whatever its outcome.
        conversation.setUnReadMessageCount(0)
        openConversation(conversationType, conversation)
    }

    private fun openConversation(type: Conversation.ConversationType, conversation: UIConversation) {
        val targetId = conversation.conversationTargetId
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val map = mapOf(
            "driverId" to userId,
            "easemobId" to targetId,
            "moduleId" to moduleId
        )

        val flowable: Flowable<ResponseBody> = ApiEndpoints.apiService.post("easemob/userDriverOrderCount", map)
        CommonUtils.applySchedulers(flowable)
            .subscribe(StartConversationSubscriber(true, this, this, this, type, conversation))
    }

    override fun errorToast(msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Read from MMKV once, on the first conversation opened, then kept for the fragment's
     * lifetime; later changes to "userModule" are not seen.
     */
    private val moduleId by lazy{
        MMKV.defaultMMKV().decodeString("userModule")
    }

    override fun onBindHelper(disposable: Disposable) {

    }

    override fun onRequestFinish() {

    }

}
