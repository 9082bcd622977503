/*
 * A no-argument callback that holds the app state and navigation handoff, then runs pelbevexAppBack
 * on them.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class PelbevexAppBack92(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : (() -> Unit) {
    override fun invoke() {
        pelbevexAppBack(state, navigationHandoff)
    }
}
