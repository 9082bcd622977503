/*
 * Holds two Compose state holders and hands them to back whenever this callback is invoked.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction123(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
