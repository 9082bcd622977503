/*
 * A () -> Unit callback whose only effect is calling back with the stored state holders.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction152(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
