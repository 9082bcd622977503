/*
 * A no-argument callback that forwards its captured state and navigationHandoff holders to back on
 * every call.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class PelbevexAppBack105(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>
) : () -> Unit {
    override fun invoke() {
        back(state, navigationHandoff)
    }
}
