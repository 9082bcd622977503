/*
 * Renders one supplier row of a lazy list from a shared item list, wiring edit and delete actions
 * to the screen's editing and deleting states.
 */
package com.pelbevex.erp.feature.suppliers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.feature.purchases.PurchaseCard

// Lazy list row for one supplier; the card is only editable when the user may manage suppliers.
class SupplierItem(
    private val items: List<Any?>,
    private val canManage: Boolean,
    private val editingState: MutableState<Supplier?>,
    private val deletingState: MutableState<Supplier?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Every entry reached through this row must be a Supplier, or the cast throws.
        val supplier = items[index] as Supplier
        // Keyed on the supplier, the edit action is rebuilt only when the row's supplier changes.
        val edit = if (canManage) remember(supplier) { EditSupplierAction(supplier, editingState) } else null
        PurchaseCard(
            onClick = edit,
            content = { SupplierCardBody(supplier, canManage, deletingState) }
        )
    }
}
