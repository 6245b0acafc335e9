/*
 * Shows the url extra in a WebView that fills the screen, with JavaScript on and the title extra
 * as the page title; back steps through the page history before it closes the page.
 */
package cn.kt.baselib.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 网页：参数 url、title
 */
class WebViewActivity : TitleActivity() {
    val webView by lazy { WebView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(webView)
        title = intent.getStringExtra("title")
        // A bare WebViewClient keeps followed links inside this view.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
