/*
 * Turns back into a callable object; invoke hands it the stored app state and navigation handoff.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction157(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
