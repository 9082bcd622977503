/*
 * Drives a document WebView. Links whose host ours() accepts stay in the view, and all other links
 * go to an external activity. Two Compose states report loading and main-frame failure.
 */
package com.pelbevex.erp.feature.profile

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class WebDocViewClient internal constructor(
    private val c: Context,
    private val loadingDelegate: MutableState<Boolean>,
    private val failedDelegate: MutableState<Boolean>,
) : WebViewClient() {

    /** Stay inside the app for our own pages; hand everything else to the device. */
    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
        // Returning false lets the WebView load the page itself.
        if (ours(r.url.host)) return false
        return try {
            c.startActivity(Intent(Intent.ACTION_VIEW, r.url))
            // Both branches return true, so a foreign link is never loaded inside the WebView,
            // even when no app can handle it.
            true
        } catch (_: Throwable) {
            true      // no app could open the link
        }
    }

    override fun onPageFinished(v: WebView, url: String) {
        loadingDelegate.value = false
    }

    override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
        if (!r.isForMainFrame) return      // subresource failures don't fail the page
        failedDelegate.value = true
        loadingDelegate.value = false
    }
}
