/*
 * A function object of type () -> Unit that calls back with the stored state and handoff.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction127(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
