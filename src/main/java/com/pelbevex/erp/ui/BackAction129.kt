/*
 * Captures the app state and navigation-handoff holders once, then passes them to back on every
 * invoke.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction129(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
