/*
 * Stores the app state and navigation handoff, and passes them to pelbevexAppBack each time it is
 * invoked.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class PelbevexAppBack95(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : (() -> Unit) {
    override fun invoke() {
        pelbevexAppBack(state, navigationHandoff)
    }
}
