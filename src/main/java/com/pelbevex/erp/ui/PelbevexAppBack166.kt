/*
 * Captures the app state and navigation handoff, then calls back on them whenever this function is
 * invoked.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

private class PelbevexAppBack166(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
