/*
 * Shows a two-tab message center where page 0 lists notices and the other pages list private
 * chats. A toolbar button clears whichever tab is showing, after a confirmation dialog. Notices
 * are cleared by a POST to the server, whose subscriber then empties every NoticeMessageFragment.
 * Chats are cleared through RongIM, and on success each conversation list gets its Uri set again.
 * Both paths find their targets by scanning supportFragmentManager.fragments, so they reach only
 * pages that already exist.
 */
package com.lantenex.jxycdriver.ui

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.applySchedulers

import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import com.lantenex.jxycdriver.ui.user.conversation.UserConversationListFragment as MyConversationListFragment
import com.lantenex.jxycdriver.ui.user.conversation.NoticeMessageFragment
import com.lantenex.jxycdriver.callback.toRequestBody
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable
import io.rong.imkit.RongIM
import io.rong.imkit.fragment.ConversationListFragment
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

import kotlinx.android.synthetic.main.activity_message_center.*

import okhttp3.ResponseBody

import org.jetbrains.anko.support.v4.withArguments

class MessageCenterActivity : BaseActivity() {

    /**
     * Read once on first access; it may be null, and clearMessages then sends an empty driverId.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    private val titles by lazy { resources.getStringArray(R.array.msg_type) }

    /**
     * The page count comes from the msg_type array, so that resource sets how many tabs exist.
     */
    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            /**
             * Index 0 gets the notice list and any other index gets a conversation list, so with
             * two titles page 1 is the chat list.
             */
            override fun getItem(i: Int): Fragment = if (i == 0) NoticeMessageFragment() else
                MyConversationListFragment().also {
                    setUri(it)
                }

            override fun getCount() = titles.size

            override fun getPageTitle(position: Int) = titles[position]
        }
    }

    /**
     * The Uri sets PRIVATE to "false" for the conversationlist path; it is rebuilt after each
     * successful clear so the list is configured again.
     */
    private fun setUri(fragment: MyConversationListFragment) {
        val uri = Uri.parse("rong://${applicationInfo.packageName}")
            .buildUpon()
            .appendPath("conversationlist")
            .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") //设置私聊会话非聚合显示
            .build()

        fragment.setUri(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)
        immersionBar.transparentStatusBar().titleBar(R.id.title_bar).init()

        // The clear callbacks search supportFragmentManager.fragments, which holds only pages that
        // have been created, so every page is kept alive.
        mViewPager.offscreenPageLimit = titles.size //没访问过的页面先创建
        mViewPager.adapter = pageAdapter
        mTabLayout.setupWithViewPager(mViewPager)
        tv_back.setOnClickListener { onBackPressed() }
        tv_clear.setOnClickListener {
            //根据当前显示页面选择清楚不同的消息
            val target = mViewPager.currentItem
            val dialog = ConfirmDialog()
            dialog.withArguments("msg" to (if (target == 0) "您确定要清空所有公告消息吗？" else "您确定要清空所有聊天消息吗？"), "left" to "点错，不删除")
            // Only which == 1 starts a clear; any other value closes without action.
            dialog.setConfirmCallback { which, _ ->
                if (which == 1) {
                    //开始清
                    if (target == 0) {
                        //公告
                        clearMessages()
                    } else {
                        //聊天
                        supportFragmentManager.fragments?.forEach {
                            // A PRIVATE clear request is sent once for each
                            // ConversationListFragment found in the manager.
                            if (it is ConversationListFragment) {
                                //清除自己的数据源
                                RongIM.getInstance().clearConversations(object : RongIMClient.ResultCallback<Any>() {
                                    // The fragment list is scanned again here, when the callback
                                    // runs, rather than reusing the outer loop's item.
                                    override fun onSuccess(result: Any?) {
                                        //清除成功, 重新设置会话列表Uri
                                        supportFragmentManager.fragments.forEach {
                                            if (it is MyConversationListFragment) {
                                                setUri(it)
                                            }
                                        }
                                    }

                                    // A failed clear is ignored, so the list is left as it was.
                                    override fun onError(code: RongIMClient.ErrorCode?) {
                                    }
                                }, Conversation.ConversationType.PRIVATE)
                            }
                        }
                    }
                }
            }
            dialog.show(supportFragmentManager, "clear")
        }
    }

    /**
     * showDialog is called before the request, and the subscriber receives this activity as its
     * RequestHelper.
     */
    private fun clearMessages() {
        showDialog()
        val requestBody = mapOf(
            "driverId" to (userId ?: "")
        ).toRequestBody()
        val flowable: Flowable<ResponseBody> = ApiEndpoints.apiService.post("driver/message/clear", requestBody)
        flowable
            .applySchedulers()
            .subscribe(ClearMessagesSubscriber(true, this, this, this))
    }

    /**
     * showError is what showToast returns, and activity is where the success toast appears and
     * where the notice fragments are found.
     */
    class ClearMessagesSubscriber(
        private val showError: Boolean,
        private val helper: RequestHelper,
        requestHelper: RequestHelper,
        private val activity: MessageCenterActivity
    ) : RespSubscriber<JsonObject>(requestHelper) {
        /**
         * Only NoticeMessageFragment instances are emptied, so the chat pages are not touched.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            activity.apply {
                Toast.makeText(this, "清除成功", Toast.LENGTH_SHORT).show()
                supportFragmentManager.fragments.forEach {
                    if (it is NoticeMessageFragment) {
                        it.clearData()
                    }
                }
            }
        }

        override fun showToast() = showError

        /**
         * This override only calls the parent, so error handling is left to RespSubscriber.
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
