/*
 * Action that makes a line's count equal to its system quantity and removes any typed draft for
 * that product code.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.InventoryCountLine

/** Sets the counted quantity to the system quantity. */
private class CountResetToSystem(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: InventoryCountLine,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val dirtyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The stale draft is dropped first, or the typed text would be left standing beside the
        // newly stored value.
        drafts.remove(line.productCode)
        // systemQuantity is read from the line captured at construction.
        setCounted(linesState, dirtyState, line.productCode, line.systemQuantity)
    }
}
