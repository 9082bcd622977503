/*
 * Returns a line's unit cost to the automatic value worked out from the product and the ERP
 * snapshot.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private class AutoCostAction(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: StockVoucherLine,
    private val prod: Product?,
    private val snapshot: NativeErpSnapshot,
    private val vDelegate: MutableState<StockVoucher>
) : () -> Unit {
    override fun invoke() {
        // Removing the "c:" draft leaves no typed text to take precedence over the new cost.
        drafts.remove("c:${line.productCode}")
        vDelegate.voucherEditorUpdate(line.productCode) {
            // Clears unitCostDirty, undoing what UnitCostResetAction sets; prod may be null and
            // autoCost is called on it as it is.
            it.copy(unitCost = prod.autoCost(snapshot), unitCostDirty = false)
        }
    }
}
