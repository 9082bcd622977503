/*
 * Parameterless callback; invoke only delegates to back with its two MutableState fields, in
 * constructor order.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction130(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
