/*
 * Click handler that passes a category and its children to onRestore.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.InventoryCategory

private class RestoreAction(
    private val onRestore: (List<InventoryCategory>) -> Unit,
    private val withChildren: List<InventoryCategory>,
    private val removedNodes: List<InventoryCategory>,
    private val showRemoved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onRestore(withChildren)
        // Hides the removed list once the restored count covers it: 3 removed and 3 restored hides
        // it, while 4 removed keeps it shown.
        if (removedNodes.size <= withChildren.size) showRemoved.value = false
    }
}
