/*
 * Page script calls emit with a string payload, which is then passed to a Kotlin callback.
 */
package com.pelbevex.erp.feature.meetings

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** JS→Android bridge. Events arrive on the WebView thread, so hop to main. */
private class RoomBridge(private val onEvent: (String) -> Unit) {
    /**
     * Handler bound to the main looper, so posted payloads run in posting order on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Returns at once; onEvent runs later on the main thread.
     */
    @JavascriptInterface fun emit(payload: String) { main.post { onEvent(payload) } }
}
