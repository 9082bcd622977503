/*
 * Captures both blocked-notice flags, the app state and the navigation handoff so a one-argument
 * function object can forward route keys.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

private class PelbevexAppOpenRouteKey169(
    private val subscriptionBlockedNotice: MutableState<Boolean>,
    private val workBlockedNotice: MutableState<Boolean>,
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : (String) -> Unit {
    /**
     * Passes the received key unchanged to openRouteKey, with the four captured holders in their
     * constructor order.
     */
    override fun invoke(routeKey: String) {
        openRouteKey(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff, routeKey)
    }
}
