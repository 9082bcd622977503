/*
 * Each invocation forwards the stored app state and navigation handoff holders to back, with no
 * other work.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class BackAction122(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
