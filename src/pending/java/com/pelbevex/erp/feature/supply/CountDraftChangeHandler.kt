/*
 * Handles text typed into a count field. The raw text is always kept as a draft under the line's
 * product code. The line's counted quantity follows the text only when the text is blank or parses
 * to a usable number.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.InventoryCountLine

private class CountDraftChangeHandler(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: InventoryCountLine,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val dirtyState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(value: String) {
        drafts[line.productCode] = value
        if (value.isBlank()) {
            // Blank text marks the line as uncounted with null, not zero.
            setCounted(linesState, dirtyState, line.productCode, null)
        } else {
            // If unitParse rejects the text or the number is negative, the counted quantity stays
            // as it was, so the field keeps the typed text while the line keeps its last valid
            // value.
            unitParse(value)?.takeIf { it >= 0 }?.let { quantity -> setCounted(linesState, dirtyState, line.productCode, quantity) }
        }
    }
}
