/*
 * Both overloads return true, which tells WebView the app has handled the URL, so no navigation
 * the page itself starts is loaded in the view.
 */
package com.pelbevex.erp.feature.meetings

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Prevents any in-WebView navigation away from the page we loaded.
 */
internal class BlockingWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = true
}
