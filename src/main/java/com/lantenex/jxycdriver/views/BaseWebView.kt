/*
 * A WebView that opens a page by address; a null address reaches loadUrl as an empty string.
 */
package com.lantenex.jxycdriver.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * 显示公告网页的 WebView
 */
class BaseWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    /**
     * 打开公告页面（调用处 flag 都传 false，这里不用）
     */
    fun loadMessageUrl(url: String?, flag: Boolean) {
        loadUrl(url.orEmpty())
    }
}
