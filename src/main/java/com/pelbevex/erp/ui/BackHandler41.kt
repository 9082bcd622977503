/*
 * Turns back into a no-argument callback bound to the app state and navigation handoff holders.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

private class BackHandler41(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>
) : () -> Unit {
    override fun invoke() = back(state, navigationHandoff)
}
