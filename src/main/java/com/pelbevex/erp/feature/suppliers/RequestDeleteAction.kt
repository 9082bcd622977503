/*
 * Click handler that asks for delete confirmation by putting its supplier into the shared deleting
 * state.
 */
package com.pelbevex.erp.feature.suppliers

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.Supplier

internal class RequestDeleteAction(
    private val supplier: Supplier,
    private val deletingState: MutableState<Supplier?>
) : () -> Unit {
    override fun invoke() {
        deletingState.value = supplier
    }
}
