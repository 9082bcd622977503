/*
 * Picks the promotion that applies to a sale line and turns it into a capped discount amount.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate

/**
 * The highest percent wins, with ties going to the lower priority and then the lower promotionNo.
 * Returns null when no rule applies.
 */
fun bestPromotionForProduct(
    product: Product,
    quantity: Double,
    lineGross: Double,
    promotions: List<PromotionRule>,
    channel: String,
    today: LocalDate = LocalDate.now()
): PromotionRule? = promotions
    .asSequence()
    .filter { it.appliesTo(product, quantity, lineGross, channel, today) }
    .sortedWith(
        compareByDescending<PromotionRule> { it.discountPercent }
            .thenBy { it.priority }
            .thenBy { it.promotionNo }
    )
    .firstOrNull()

fun promotionDiscountForLine(
    product: Product,
    quantity: Double,
    unitPrice: Double,
    promotions: List<PromotionRule>,
    channel: String,
    today: LocalDate = LocalDate.now()
): Pair<Double, PromotionRule?> {
    val gross = (quantity.coerceAtLeast(0.0) * unitPrice.coerceAtLeast(0.0)).coerceAtLeast(0.0)
    val promotion = bestPromotionForProduct(product, quantity, gross, promotions, channel, today)
        ?: return 0.0 to null
    val calculated = gross * promotion.discountPercent.coerceIn(0.0, 100.0) / 100.0
    // Only a positive maximum caps the discount. For example, gross 500 at 10% gives 50, and a cap
    // of 30 cuts it to 30.
    val capped = if (promotion.maximumDiscountAmount > 0) calculated.coerceAtMost(promotion.maximumDiscountAmount) else calculated
    // Keeps the discount between zero and the gross, and returns it with the rule that was used.
    return capped.coerceIn(0.0, gross) to promotion
}
