/*
 * Captures the app state and navigation handoff so a no-argument function object calls back on
 * them.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

private class PelbevexAppBack158(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
