/*
 * A callback that takes a route key string and passes it to openRouteKey as the last argument,
 * after the captured notice flags and the app state and navigation handoff holders.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class PelbevexAppOpenRouteKey110(
    private val subscriptionBlockedNotice: MutableState<Boolean>,
    private val workBlockedNotice: MutableState<Boolean>,
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>
) : (String) -> Unit {
    override fun invoke(key: String) {
        openRouteKey(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff, key)
    }
}
