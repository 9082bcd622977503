/*
 * Captures the app state and navigation handoff so each invocation calls back on those same
 * holders.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

private class PelbevexAppBack164(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
