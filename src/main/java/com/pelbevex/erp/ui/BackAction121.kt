/*
 * Turns back into a () -> Unit callback that passes both MutableState holders on each call.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction121(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
