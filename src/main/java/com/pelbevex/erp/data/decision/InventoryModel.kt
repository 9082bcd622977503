/*
 * Picks the cheapest order quantity across quantity-discount price tiers, then sizes safety stock
 * and reorder point from lead-time demand variability.
 */
package com.pelbevex.erp.data.decision

import kotlin.math.max
import kotlin.math.sqrt

object InventoryModel {

    /**
     * خصومات الكمية متعدد الشرائح. لكل شريحة: EOQ عند سعرها ثم تقيد للشريحة.
     * إجمالي التكلفة = شراء + طلب + حمل. Safety Stock و ROP عند مستوى خدمة.
     */
    fun solve(
        annualDemand: Double, orderCost: Double, holdingRate: Double,
        breaks: List<PriceBreak>, leadDays: Double, dailySd: Double, serviceLevel: Double,
    ): InventoryResult {
        require(annualDemand > 0 && breaks.isNotEmpty()) { "أدخل الطلب السنوي وسعرًا واحدًا على الأقل." }
        val sorted = breaks.sortedBy { it.minQuantity }
        val options = sorted.mapIndexed { idx, b ->
            val nextMin = sorted.getOrNull(idx + 1)?.minQuantity ?: Double.MAX_VALUE
            // Holding cost per unit is floored at 1e-9, so a zero price or rate cannot divide by
            // zero.
            val hCost = (holdingRate * b.price).coerceAtLeast(1e-9)
            val eoq = sqrt((2 * annualDemand * orderCost) / hCost)
            // Clamps EOQ into its tier: at least max(minQuantity,1) and just below the next tier's
            // minimum, while the last tier has no upper bound.
            val q = eoq.coerceIn(maxOf(b.minQuantity, 1.0), maxOf(b.minQuantity, 1.0).coerceAtLeast(nextMin - 1e-9))
            DiscountOption(
                b.price, b.minQuantity, eoq, q,
                annualDemand * b.price,
                (annualDemand / q) * orderCost,
                (q / 2.0) * hCost,
            )
        }
        val best = options.minBy { it.total }
        val daily = annualDemand / 365.0
        // Service level is kept within 0.5..0.9999 before inverting.
        val z = DecisionMath.normalInv(serviceLevel.coerceIn(0.5, 0.9999))
        val ss = z * dailySd * sqrt(max(leadDays, 0.0))
        // Reorder point is daily demand times lead days plus safety stock, and cycle days is the
        // best quantity divided by daily demand.
        return InventoryResult(options, best, ss, daily * leadDays + ss, annualDemand / best.quantity, best.quantity / daily)
    }
}
