/*
 * Undoes a product draft: removes the line's "p:" entry from the shared drafts map, then resets
 * that line's price to the automatic one through AutoPriceLineUpdate.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine

internal class ProductDraftClear(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: StockVoucherLine,
    private val product: Product,
    private val voucherState: MutableState<StockVoucher>,
) : () -> Unit {
    override fun invoke() {
        // Removing an absent key does nothing, so clearing twice has no extra effect.
        drafts.remove("p:" + line.productCode)
        voucherEditorUpdate(voucherState, line.productCode, AutoPriceLineUpdate(product))
    }
}
