/*
 * Bundles a tryClose call and its inputs as a no-argument function.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.MutableState

internal class ImportEditorTryCloseActionSecond(
    private val closed: Boolean,
    private val onClose: () -> Unit,
    private val dirty: MutableState<Boolean>,
    private val confirmClose: MutableState<Boolean>,
) : () -> Unit {
    /**
     * State holders pass by reference, so tryClose sees their values at call time.
     */
    override fun invoke() {
        tryClose(closed, onClose, dirty, confirmClose)
    }
}
