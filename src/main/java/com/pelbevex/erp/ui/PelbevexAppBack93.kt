/*
 * Captures the app state and the pending screen, so that invoking it forwards both to
 * pelbevexAppBack.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class PelbevexAppBack93(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : (() -> Unit) {
    override fun invoke() {
        pelbevexAppBack(state, navigationHandoff)
    }
}
