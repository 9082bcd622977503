/*
 * Packages a tryClose call with its inputs as a no-argument function.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.MutableState

internal class ImportEditorTryCloseAction(
    private val closed: Boolean,
    private val onClose: () -> Unit,
    private val dirty: MutableState<Boolean>,
    private val confirmClose: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tryClose(closed, onClose, dirty, confirmClose)
    }
}
