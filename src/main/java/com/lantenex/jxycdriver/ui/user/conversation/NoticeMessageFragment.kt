package com.lantenex.jxycdriver.ui.user.conversation

import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.models.NoticeMsg
import com.lantenex.jxycdriver.ui.user.NoticeDetailActivity
import com.lantenex.jxycdriver.ui.user.adapter.NoticeMsgAdapter
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivity

class NoticeMessageFragment : RecyclerFragment() {
    /**
     * Read once from the default MMKV store on first use; a missing value stays null and is sent
     * as an empty driverId.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged instead of being replaced.
     */
    private val noticeMsgs = ArrayList<NoticeMsg>()
    private val noticeMsgAdapter by lazy { NoticeMsgAdapter(noticeMsgs) }
    private var page = 1

    override fun setAdapter(): NoticeMsgAdapter {
        return noticeMsgAdapter
    }

    override fun getMode(): SwipeRefreshRecyclerLayout.Mode {
        return SwipeRefreshRecyclerLayout.Mode.Top
    }

    /**
     * The click listener and empty view are set up only on first visibility, before the first
     * request is sent.
     */
    override fun onFirstVisibleToUser() {
        addEmptyView("您当前没有公告消息", topRes = R.mipmap.empty_msg)
        noticeMsgAdapter.setOnItemClickListener { _, position ->
            val noticeMsg = noticeMsgs[position]
            readMessage(noticeMsg)
        }
        showDialog()
        loadNotices()
    }

    override fun loadMore() {
        super.loadMore()
        // Page goes back to 1, but loadNotices sends no page field, so this reloads the whole
        // list.
        page = 1
        loadNotices()
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
    }

    fun clearData() {
        this.noticeMsgs.clear()
        noticeMsgAdapter.notifyDataSetChanged()
    }

    /**
     * Posts only the driverId, and on success clears the list before refilling it, so a null or
     * empty response leaves the list empty.
     */
    private fun loadNotices() {
        val body = mapOf("driverId" to (userId ?: "")).toRequestBody()

        CommonUtils.applySchedulers(ApiEndpoints.apiService.post("driver/message/list", body)).subscribe(object : ResponseSubscriber<ArrayList<NoticeMsg>>(this) {
            override fun onSuccess(list: ArrayList<NoticeMsg>?, message: String?) {
                noticeMsgs.clear()
                if (list != null && !list.isEmpty()) {
                    noticeMsgs.addAll(list)
                }
                noticeMsgAdapter.notifyDataSetChanged()
            }

            override fun shouldShowError(): Boolean {
                return true
            }

            override fun onFailure(code: Int, msg: String) {
                super.onFailure(code, msg)
            }
        })
    }

    private fun readMessage(msg: NoticeMsg) {
        val isMessage = msg.isMessage
        // Only isMessage 0 shows the loading dialog, which is also the only case that opens the
        // detail screen after success.
        if (isMessage != null && isMessage == 0) {
            showDialog()
        }
        // A missing id is sent as an empty string.
        val msgId = msg.id ?: ""
        val body = mapOf("id" to msgId, "driverId" to (userId ?: "")).toRequestBody()
        CommonUtils.applySchedulers(ApiEndpoints.apiService.post("driver/message/read", body)).subscribe(object : ResponseSubscriber<JsonObject>(this) {

            override fun onSuccess(t: JsonObject?, message: String?) {
                val messageType = msg.isMessage
                // Any value other than 1, null included, marks the notice flag: isMessage 0 or
                // null sets noticeIsRead, while 1 sets messageIsRead.
                if (messageType == null || messageType != 1) {
                    msg.noticeIsRead = 1
                } else {
                    msg.messageIsRead = 1
                }

                noticeMsgAdapter.notifyDataSetChanged()

                val currentType = msg.isMessage
                // Opens the detail screen only for isMessage 0, passing noticeUrl with msgId
                // appended, plus the title and createTime.
                if (currentType != null && currentType == 0) {
                    // requireActivity throws if the fragment is no longer attached when the
                    // response arrives.
                    this@NoticeMessageFragment.requireActivity().startActivity<NoticeDetailActivity>(
                            "url" to ApiEndpoints.noticeUrl+msgId,
                            "title" to msg.title,
                            "time" to msg.createTime)
                }
            }

            override fun shouldShowError(): Boolean {
                return true
            }

            override fun onFailure(code: Int, msg: String) {
                super.onFailure(code, msg)
            }
        })
    }
}
