/*
 * Invoking this object calls back with the held AppState and Screen state holders, nothing else.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction136(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
