/*
 * Handles each edit of a line's unit cost field, keeping the raw text as a draft and the parsed
 * number in the voucher line.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine

private class UnitCostChangeAction(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: StockVoucherLine,
    private val vDelegate: MutableState<StockVoucher>
) : (String) -> Unit {
    override fun invoke(t: String) {
        drafts["c:${line.productCode}"] = t
        // When vParse returns null the stored cost becomes 0.0, while the draft still holds the
        // typed text; the dirty flag keeps its value.
        vDelegate.voucherEditorUpdate(line.productCode) { it.copy(unitCost = t.vParse() ?: 0.0) }
    }
}
