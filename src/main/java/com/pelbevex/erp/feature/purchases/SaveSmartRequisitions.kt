/*
 * Turns smart purchase recommendations, grouped by supplier, into one draft purchase requisition
 * per supplier. It saves each requisition in turn through the sync repository and returns the
 * snapshot from the last save.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.SmartPurchaseRecommendation
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate

internal suspend fun saveSmartRequisitions(
    bySupplier: Map<String, List<SmartPurchaseRecommendation>>,
    graph: AppGraph,
    tenant: String,
    stamp: Long,
    today: LocalDate,
    user: AuthUser?
): NativeErpSnapshot {
    var result: NativeErpSnapshot? = null
    bySupplier.entries.forEachIndexed { index, (supplier, rows) ->
        // Earliest order-by date plus the longest lead time, or one week from today
        val requestedDate = rows.mapNotNull { it.orderBy }.minOrNull()?.plusDays(rows.maxOf { it.leadDays }.toLong()) ?: today.plusDays(7)
        // The code joins the shared stamp and the 1-based entry position, so requisitions in one
        // batch differ only by suffix: stamp 1700 gives PR-AI-1700-1, PR-AI-1700-2.
        val document = PurchaseRequisition(
            requestNo = "PR-AI-$stamp-${index + 1}",
            requestDate = today.toString(),
            requestedBy = user?.fullName.orEmpty(),
            department = "المشتريات",
            requiredDate = requestedDate.toString(),
            status = "مسودة",
            notes = "من توصيات الشراء الذكية" + if (supplier.isBlank()) "" else " — المورد المقترح: $supplier",
            lines = rows.map {
                // Copies code, name, unit, suggested quantity and estimated cost, with the same
                // fixed 0.0 and 0.15 on every line.
                CommercialLine(
                    it.productCode,
                    it.productName,
                    it.unit,
                    it.suggestedQuantity,
                    it.estimatedUnitCost,
                    0.0,
                    0.15
                )
            }
        )
        // Each save overwrites result, so only the last supplier's snapshot survives.
        result = graph.nativeSyncRepository.savePurchaseRequisition(tenant, document)
    }
    // An empty map runs no save, so a fresh snapshot is fetched instead.
    return result ?: graph.nativeSyncRepository.snapshot(tenant, false)
}
