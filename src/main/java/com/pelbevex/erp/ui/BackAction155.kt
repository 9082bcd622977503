/*
 * Parameterless callback that forwards its captured AppState and Screen state holders to back when
 * invoked.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction155(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
