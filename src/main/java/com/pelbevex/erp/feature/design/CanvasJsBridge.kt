/*
 * Exposes one JavaScript entry point to a WebView: each JSON message the page posts is queued on
 * the main handler and passed, with the screen state and dependencies captured at construction, to
 * handleCanvasEvent.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.os.Handler
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.CoroutineScope

class CanvasJsBridge internal constructor(
    private val main: Handler,
    private val page: String,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val user: AuthUser,
    private val dark: Boolean,
    private val latest: State<NativeErpSnapshot>,
    private val webView: MutableState<WebView>,
    private val graph: AppGraph,
    private val tenant: String,
    private val snapshot: MutableState<NativeErpSnapshot>,
    private val context: Context,
) {
    // Called from JavaScript on a binder thread; handling is moved to the main thread.
    @JavascriptInterface
    fun post(json: String) {
        // Messages posted to one handler run in the order they were sent, and the event then runs
        // on the thread that owns the Compose state and the WebView.
        main.post {
            handleCanvasEvent(page, onBack, scope, user, dark, latest, webView, graph, tenant, snapshot, context, json)
        }
    }
}
