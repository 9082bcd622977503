/*
 * Binds openRouteKey to fixed notice, app state and handoff holders, leaving callers to supply
 * only the route key.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

private class OpenRouteKeyHandler18(
    private val subscriptionBlockedNotice: MutableState<Boolean>,
    private val workBlockedNotice: MutableState<Boolean>,
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>
) : (String) -> Unit {
    /**
     * Passes the holders, not their values, so each call sees the current state.
     */
    override fun invoke(key: String) = openRouteKey(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff, key)
}
