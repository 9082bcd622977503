/*
 * Wraps the voucher pane's Compose MutableState holders in plain get/set functions and builds new
 * draft vouchers from an ERP snapshot. newVoucher uses only active warehouses, picks a source and,
 * for transfers, a destination, then fills in a generated number, the current time and the first
 * reason listed for the kind.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.VoucherReasons
import com.pelbevex.erp.data.model.purchaseWarehouse
import com.pelbevex.erp.data.model.salesWarehouse
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.Instant

// State accessors for the pane's notice, query, filter, open number and draft fields.

private fun getPaneNotice(paneNotice: MutableState<String>): String = paneNotice.value

private fun setPaneNotice(paneNotice: MutableState<String>, value: String) {
    paneNotice.value = value
}

private fun getQuery(query: MutableState<String>): String = query.value

private fun setQuery(query: MutableState<String>, value: String) {
    query.value = value
}

private fun getFilter(filter: MutableState<String>): String = filter.value

private fun setFilter(filter: MutableState<String>, value: String) {
    filter.value = value
}

private fun getOpenNo(openNo: MutableState<String>): String = openNo.value

/**
 * Unlike the other accessors, this setter is internal, so other files in the module can set the
 * open number.
 */
internal fun setOpenNo(openNo: MutableState<String>, value: String) {
    openNo.value = value
}

private fun getDraft(draft: MutableState<StockVoucher>): StockVoucher = draft.value

private fun setDraft(draft: MutableState<StockVoucher>, value: StockVoucher) {
    draft.value = value
}

/** Builds a new voucher of [kind] with default warehouses, number and reason. */
private fun newVoucher(
    snapshot: NativeErpSnapshot,
    kind: String,
    nextNo: () -> String,
    userName: String
): StockVoucher {
    // With no active warehouses, both from and to become null and the fallbacks below apply.
    val warehouses = snapshot.warehouses.filter { it.isActive }
    // Receipts prefer purchaseWarehouse and every other kind prefers salesWarehouse; a null result
    // falls back to the first active warehouse.
    val from = if (kind == "Receipt") purchaseWarehouse(warehouses) ?: warehouses.firstOrNull() else salesWarehouse(warehouses) ?: warehouses.firstOrNull()
    // The destination's code must differ from the source's, and warehouses that allow sales come
    // first; with one active warehouse it is null.
    val to = warehouses.firstOrNull { it.code != from?.code && it.allowsSales } ?: warehouses.firstOrNull { it.code != from?.code }
    // Print approval applies only to transfers, when the source needs transfer approval or the
    // destination has more than one reception step; a null destination counts as one step.
    return StockVoucher(
        number = nextNo(),
        type = kind,
        date = Instant.now().toString(),
        status = "مسودة",
        reasonCode = VoucherReasons.of(kind).first().id,
        fromWarehouse = from?.name ?: "المستودع الرئيسي",
        toWarehouse = if (kind == "Transfer") to?.name.orEmpty() else "",
        createdBy = userName,
        printApprovalRequired =
            kind == "Transfer" &&
                ((from?.transferApproval == true) || ((to?.receptionSteps ?: 1) > 1)),
    )
}
