/*
 * Holds one price tier's quantities and costs; total adds purchase, ordering and holding cost.
 */
package com.pelbevex.erp.data.decision

/** خيار سعر في مسألة الخصم الكمي مع الكمية المطلوبة وتكاليفها. */
data class DiscountOption(
    val price: Double,
    val minQuantity: Double,
    val eoq: Double,
    val quantity: Double,
    val purchase: Double,
    val ordering: Double,
    val holding: Double,
) {
    val total get() = purchase + ordering + holding
}
