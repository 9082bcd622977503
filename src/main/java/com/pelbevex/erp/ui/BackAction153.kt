/*
 * Delegates each invocation to back, passing the app state holder and the navigation-handoff
 * holder.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction153(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
