/*
 * Runs when a product is chosen from the search: voucherEditorAddProduct adds it to the voucher
 * using the snapshot and drafts, and the text it returns becomes the scan status.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class ProductScanAction(
    private val product: Product,
    private val snapshot: NativeErpSnapshot,
    private val drafts: SnapshotStateMap<String, String>,
    private val voucherState: MutableState<StockVoucher>,
    private val scanStatus: MutableState<String>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scanStatus.value = voucherEditorAddProduct(snapshot, drafts, voucherState, product)
        // The search query is cleared afterwards, whatever the status text says.
        query.value = ""
    }
}
