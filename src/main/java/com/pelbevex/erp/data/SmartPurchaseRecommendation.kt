/*
 * Holds one product's finished purchasing result as immutable values and derives read-only figures
 * from them on every access, without caching.
 */
package com.pelbevex.erp.data

import java.time.LocalDate
import kotlin.math.max

/**
 * One product's complete procurement recommendation, built from sales history,
 * stock on hand, open and requested quantities, lead time, safety stock,
 * reorder point and EOQ.
 */
data class SmartPurchaseRecommendation(
    val productCode: String,
    val productName: String,
    val unit: String,
    val category: String,
    val status: String,
    val abc: Char,
    val onHand: Double,
    val averageDailyDemand: Double,
    val demandStdDev: Double,
    val trend: Double,
    val saleDays: Int,
    val demandSource: String,
    val openPurchaseQuantity: Double,
    val inRequests: Double,
    val nextDelivery: LocalDate?,
    val leadDays: Int,
    val leadSource: String,
    val safetyStock: Double,
    val reorderPoint: Double,
    val eoq: Double,
    val targetStock: Double,
    val suggestedQuantity: Double,
    val supplierCode: String,
    val supplierName: String,
    val estimatedUnitCost: Double,
    val estimatedTotal: Double,
    val alternative: SupplierOffer?,
    val premium: Double,
    val orderBy: LocalDate?,
    val stockoutDate: LocalDate?,
    val salesAtRisk: Double,
    val excessQuantity: Double,
    val excessValue: Double,
    val lastSale: LocalDate?,
    val idleDays: Int?,
    val confidence: Double,
    val budgetRemaining: Double?,
    val withinBudget: Boolean,
    val reasons: List<String>
) {
    /**
     * Not clamped, so a negative onHand lowers the position.
     */
    val position: Double get() = onHand + openPurchaseQuantity + inRequests
    /**
     * Needs an ordering status per PurchaseStatus.needsOrder and a quantity above a small
     * threshold, so rounding leftovers like 0.00001 count as no order.
     */
    val needsOrder: Boolean get() = PurchaseStatus.needsOrder(status) && suggestedQuantity > 0.0001
    /**
     * Clamps negative stock to zero: onHand 120 at 8 per day gives 15 days, onHand -5 gives 0, and
     * demand of zero or less gives null instead of dividing.
     */
    val coverDays: Double? get() = if (averageDailyDemand > 0.0) max(0.0, onHand) / averageDailyDemand else null
    /**
     * An empty reasons list yields an empty string.
     */
    val rationale: String get() = reasons.joinToString(" • ")
}
