/*
 * Applies a step change to a line's counted quantity and drops any typed draft so that the new
 * value governs the line.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.InventoryCountLine

private class CountDeltaAdjuster(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: InventoryCountLine,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val dirtyState: MutableState<Boolean>
) : (Double) -> Unit {
    override fun invoke(delta: Double) {
        drafts.remove(line.productCode)
        // An uncounted line starts from 0.0, and results below zero are clamped, so counted 2.0
        // with delta -5.0 gives 0.0. The base value comes from the line captured at construction.
        setCounted(linesState, dirtyState, line.productCode, ((if (line.counted) line.countedQuantity else 0.0) + delta).coerceAtLeast(0.0))
    }
}
