/*
 * Wraps back so callers needing a plain () -> Unit can trigger it with the captured holders.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction128(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
