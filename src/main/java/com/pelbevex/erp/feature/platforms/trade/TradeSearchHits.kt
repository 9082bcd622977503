/*
 * Holds global search results grouped by type; empty is true only when all four lists are empty.
 */
package com.pelbevex.erp.feature.platforms.trade

import com.pelbevex.erp.data.model.SyncedRecord

/** نتائج البحث الشامل: منتجات ومورّدون وطلبات وطلبات عروض أسعار. */
internal data class TradeSearchHits(
    val products: List<TradeItem> = emptyList(),
    val suppliers: List<SyncedRecord> = emptyList(),
    val orders: List<SyncedRecord> = emptyList(),
    val rfqs: List<SyncedRecord> = emptyList(),
) {
    val empty get() = products.isEmpty() && suppliers.isEmpty() && orders.isEmpty() && rfqs.isEmpty()
}
