/*
 * Adapts openRouteKey into a (String) -> Unit callback, so each key passed to invoke goes out with
 * both notice flags, the app state and the navigation handoff.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class OpenRouteKeyHandler(
    private val subscriptionBlockedNotice: MutableState<Boolean>,
    private val workBlockedNotice: MutableState<Boolean>,
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : (String) -> Unit {
    override fun invoke(key: String) {
        openRouteKey(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff, key)
    }
}
