/*
 * Callback object whose invoke passes the MutableState holders themselves, not snapshots of their
 * values, to back.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction124(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
