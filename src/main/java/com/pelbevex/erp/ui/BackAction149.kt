/*
 * The same two holders go to back on every invocation, since both fields are fixed at
 * construction.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction149(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
