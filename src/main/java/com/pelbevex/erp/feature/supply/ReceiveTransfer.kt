/*
 * Receives a stock transfer voucher for the tenant, handing the itemId map unchanged to the
 * repository and returning the resulting snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun receiveTransfer(graph: AppGraph, tenant: String, voucher: StockVoucher, itemId: Map<String, Double>): NativeErpSnapshot =
    graph.nativeSyncRepository.receiveStockTransfer(tenant, voucher, itemId)
