/*
 * Callable that resets state: it writes the stored name into source and sets the view index back
 * to zero.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class AccountingJournalsResetAction(
    private val name: String,
    private val source: MutableState<String>,
    private val view: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        source.value = name
        view.intValue = 0
    }
}
