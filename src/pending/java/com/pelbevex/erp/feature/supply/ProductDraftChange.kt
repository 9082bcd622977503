/*
 * Records typed product text for one voucher line, then hands the same value to
 * voucherEditorUpdate, wrapped in a ProductDraftLine, for that line's product code.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine

internal class ProductDraftChange(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: StockVoucherLine,
    private val voucherState: MutableState<StockVoucher>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The key must match the "p:" key that ProductDraftClear removes.
        drafts["p:" + line.productCode] = value
        voucherEditorUpdate(voucherState, line.productCode, ProductDraftLine(value))
    }
}
