/*
 * Click handler that opens the editor by storing its supplier in the shared editing state.
 */
package com.pelbevex.erp.feature.suppliers

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.Supplier

internal class EditSupplierAction(
    private val supplier: Supplier,
    private val editingState: MutableState<Supplier?>
) : () -> Unit {
    override fun invoke() {
        editingState.value = supplier
    }
}
