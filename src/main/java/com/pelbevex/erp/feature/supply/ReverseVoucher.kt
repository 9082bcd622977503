/*
 * Reverses a stock voucher for the tenant through the native sync repository and returns the
 * snapshot it yields.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun reverseVoucher(graph: AppGraph, tenant: String, voucher: StockVoucher): NativeErpSnapshot =
    graph.nativeSyncRepository.reverseStockVoucher(tenant, voucher)
