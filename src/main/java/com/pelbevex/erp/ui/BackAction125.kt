/*
 * Binds app state and navigation handoff into a parameterless callback that always delegates to
 * back.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction125(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
