/*
 * Turns pelbevexAppOpenRouteKey into a function that takes just a route-key string, holding the two
 * notice-flag holders plus the app-state and navigation-handoff holders from construction.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

/**
 * Route-key action for PelbevexApp, bound to the captured notice flags, app state and navigation handoff.
 */
internal class PelbevexAppOpenRouteKeyAction8(
    private val subscriptionBlockedNotice: MutableState<Boolean>,
    private val workBlockedNotice: MutableState<Boolean>,
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : (String) -> Unit {
  /**
   * Arguments go in the callee's order: both notice flags, then state, then handoff, then the key;
   * the string is forwarded as given, with no check for empty input here.
   */
  override fun invoke(routeKey: String) {
    pelbevexAppOpenRouteKey(
        subscriptionBlockedNotice,
        workBlockedNotice,
        state,
        navigationHandoff,
        routeKey,
    )
  }
}
