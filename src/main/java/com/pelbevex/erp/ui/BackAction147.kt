/*
 * Provides back as a () -> Unit, supplying the captured app state and navigation handoff each
 * time.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction147(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
