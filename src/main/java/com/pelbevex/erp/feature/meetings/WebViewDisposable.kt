/*
 * Runs when the owning Compose effect leaves composition, turning off keep-screen-on and tearing
 * down the held WebView.
 */
package com.pelbevex.erp.feature.meetings

import android.view.View
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Releases the screen-on flag, leaves the meeting and destroys the WebView. */
internal class WebViewDisposable(
    private val view: View,
    private val webViewState: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        // Destroy waits until the leave script has run. The state is cleared afterwards so later
        // readers never see a destroyed view.
        webViewState.value?.let { wv ->
            wv.evaluateJavascript("window.pelbevexMeet&&window.pelbevexMeet.leave();") {
                wv.destroy()
            }
        }
        webViewState.value = null
    }
}
