/*
 * Wraps both mutable states as a function object whose invoke simply delegates to pelbevexAppBack
 * with them.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

internal class PelbevexAppBack94(
    private val state: MutableState<AppState>,
    private val navigationHandoff: MutableState<Screen?>,
) : (() -> Unit) {
    override fun invoke() {
        pelbevexAppBack(state, navigationHandoff)
    }
}
