/*
 * Each call forwards to back with the same two state holders captured at construction.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction126(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
