/*
 * Collects free-text feedback, shows a weighted character count as the user types, and posts the
 * trimmed text with the stored user id to the feedback endpoint. The result goes to
 * FeedbackSubscriber, which closes this activity on success.
 */
package com.lantenex.jxycdriver.ui.user

import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.utils.CommonUtils
import com.jakewharton.rxbinding2.widget.RxTextView
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_feed_back.*
import okhttp3.ResponseBody

class FeedBackActivity : BaseTitleActivity() {

    /**
     * Read lazily on first access, so a userId saved after that point is not picked up by this
     * instance.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)
        setTitle(getString(R.string.str_feed_back))
        tv_commit.setOnClickListener { feedback() }

        // skipInitialValue leaves tv_count untouched until the first edit.
        val disposable: Disposable = RxTextView.textChanges(et_content).skipInitialValue().subscribe {
            fun updateCount(text: CharSequence?) {
                val content = text ?: ""
                // ASCII characters count as half a character
                var count = 0.0
                for (i in 0 until content.length) {
                    if (content[i].toInt() < 128) {
                        count += 0.5
                    } else {
                        count += 1
                    }
                }
                // Example: "ab中" gives 0.5 + 0.5 + 1 = 2.0, shown as 2; a lone "a" gives 0.5,
                // which toInt truncates to 0.
                tv_count.text = getString(R.string.str_feed_back_count, count.toInt())
            }
            updateCount(it)
        }
        CommonUtils.autoDispose(disposable, this)
    }

    private fun feedback() {
        val content = et_content.text.toString().trim()
        // Because of the trim above, whitespace-only input is rejected too; a toast prompts the
        // user and nothing is sent.
        if (content.isEmpty()) {
            Toast.makeText(this, "我们的进步离不开您的每一个建议，期待你的心声！", Toast.LENGTH_SHORT).show()
            return
        }
        showDialog()
        // userType is always sent as the fixed string "2".
        val obj: Flowable<ResponseBody> = ApiEndpoints.apiService.post("more/feedback", mapOf("userId" to userId, "content" to content, "userType" to "2").toRequestBody())
        CommonUtils.applySchedulers(obj).subscribe(FeedbackSubscriber(true, this, this, this))
    }
}
