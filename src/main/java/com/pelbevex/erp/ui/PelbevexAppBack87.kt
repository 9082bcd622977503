/*
 * Wraps the app state and the pending navigation screen as a no-argument callback that calls
 * pelbevexAppBack.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class PelbevexAppBack87(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : (() -> Unit) {
    override fun invoke() {
        pelbevexAppBack(state, navigationHandoff)
    }
}
