/*
 * Wraps pelbevexAppNavigatePrimary as a one-argument function object, so a caller supplies only the
 * target screen while the captured app-state and navigation-handoff holders are added here.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

/**
 * Primary navigation action for PelbevexApp, bound to the captured app state and navigation handoff.
 */
internal class PelbevexAppNavigatePrimaryAction7(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : (Screen) -> Unit {
  /**
   * The screen picked at call time follows the two holders unchanged, matching
   * pelbevexAppNavigatePrimary's parameter order.
   */
  override fun invoke(screen: Screen) {
    pelbevexAppNavigatePrimary(state, navigationHandoff, screen)
  }
}
