/*
 * Exposes a single JavaScript-callable entry point so page scripts in a WebView can send JSON
 * messages to the app. Each message is handed, together with the bridge's coroutine scope, shared
 * Compose states, context, tenant, user and app graph, to the studio's message handler. The bridge holds no
 * logic of its own; it only fixes these dependencies at construction time.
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

class ArchStudioBridge(
    private val main: Handler,
    private val scope: CoroutineScope,
    private val readyState: MutableState<Boolean>,
    private val latestState: State<NativeErpSnapshot?>,
    private val webViewState: MutableState<WebView?>,
    private val context: Context,
    private val tenant: String,
    private val user: AuthUser,
    private val graph: AppGraph,
    private val snapshotState: MutableState<NativeErpSnapshot>
) {
    /**
     * Marks post as visible to page JavaScript; WebView invokes such methods on its own background
     * thread, not the UI thread.
     */
    @JavascriptInterface
    fun post(json: String) {
        // Reposts the work onto the main handler's thread so the shared Compose states and WebView
        // are touched from that thread.
        main.post {
            handle(
                scope, { readyState.value = it }, latestState, { webViewState.value }, context, tenant, user, graph,
                { it?.let { fresh -> snapshotState.value = fresh } }, json,
            )
        }
    }
}
