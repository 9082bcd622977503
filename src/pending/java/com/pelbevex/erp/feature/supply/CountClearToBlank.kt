/*
 * Action that returns a line to the uncounted state, with a null count rather than zero.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.InventoryCountLine

/** Clears the draft and the counted quantity of the line. */
private class CountClearToBlank(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: InventoryCountLine,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val dirtyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Without this removal, the old typed text would stay in drafts after the count is
        // cleared.
        drafts.remove(line.productCode)
        setCounted(linesState, dirtyState, line.productCode, null)
    }
}
