/*
 * Resets a line's sale price to the price held by el, writing the "p:" draft and the voucher line
 * in one step, in the same way as UnitCostResetAction.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine

private class SalePriceResetAction(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: StockVoucherLine,
    private val el: StockVoucherLine,
    private val vDelegate: MutableState<StockVoucher>
) : () -> Unit {
    override fun invoke() {
        // A price of zero or less gives an empty draft instead of formatted text.
        drafts["p:${line.productCode}"] = if (el.salePrice > 0.0) money2(el.salePrice) else ""
        // Sets salePriceDirty to true along with the copied price.
        vDelegate.voucherEditorUpdate(line.productCode) { it.copy(salePrice = el.salePrice, salePriceDirty = true) }
    }
}
