/*
 * A no-argument callback that calls back with the held app state and navigation-handoff holders.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction120(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
