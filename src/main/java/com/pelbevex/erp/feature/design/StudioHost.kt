/*
 * The pieces both WebView studios (buildings and architecture) share: the JavaScript bridge the
 * page posts its JSON messages to, the chrome client that surfaces the page's console and alerts,
 * and the background refresh of the tenant's snapshot the studios start when they open.
 */
package com.pelbevex.erp.feature.design

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

/** The page's "PelbevexHost.post(json)" entry; [onMessage] runs on the WebView's binder thread. */
internal class StudioBridge(private val onMessage: (String) -> Unit) {
    @JavascriptInterface
    fun post(json: String) = onMessage(json)
}

/** Logs the page's console and shows its alerts as toasts, so nothing blocks the studio. */
internal class StudioChrome : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Log.d("PelbevexStudio", "${message.message()} (${message.sourceId()}:${message.lineNumber()})")
        return true
    }

    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        Toast.makeText(view.context, message.orEmpty(), Toast.LENGTH_SHORT).show()
        result.confirm()
        return true
    }
}

/** Fetches the tenant's snapshot from the server and hands it on; a failure keeps the local one. */
internal suspend fun runStudioSync(graph: AppGraph, tenant: String, onSnapshot: (NativeErpSnapshot) -> Unit) {
    runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }.onSuccess(onSnapshot)
}
