/*
 * Posts a stock voucher for the tenant, passing the voucher's own approvedBy as the approver, and
 * returns the resulting snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun postVoucher(graph: AppGraph, tenant: String, voucher: StockVoucher): NativeErpSnapshot =
    graph.nativeSyncRepository.postStockVoucher(tenant, voucher, voucher.approvedBy)
