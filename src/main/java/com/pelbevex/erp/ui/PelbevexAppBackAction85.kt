/*
 * Wraps pelbevexAppBack as a no-argument function object that keeps the app-state and
 * navigation-handoff holders it was built with.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

/**
 * Back action for PelbevexApp, bound to the captured app state and navigation handoff.
 */
internal class PelbevexAppBackAction85(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
  /**
   * The holders themselves are passed, not their values, so each call works on the current state.
   */
  override fun invoke() {
    pelbevexAppBack(state, navigationHandoff)
  }
}
