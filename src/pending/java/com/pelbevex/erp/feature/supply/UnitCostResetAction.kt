/*
 * Resets a line's unit cost to the cost held by el, updating the draft text and the voucher line
 * together so they stay in step.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine

private class UnitCostResetAction(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: StockVoucherLine,
    private val el: StockVoucherLine,
    private val vDelegate: MutableState<StockVoucher>
) : () -> Unit {
    override fun invoke() {
        // A cost of zero or less leaves the draft empty instead of showing a formatted zero.
        drafts["c:${line.productCode}"] = if (el.unitCost > 0.0) money2(el.unitCost) else ""
        // Marks the cost dirty, the opposite of what AutoCostAction sets.
        vDelegate.voucherEditorUpdate(line.productCode) { it.copy(unitCost = el.unitCost, unitCostDirty = true) }
    }
}
