/*
 * Describes one supplier's offer: prices, purchase count, delivery and return figures, plus a
 * score.
 */
package com.pelbevex.erp.data

import java.time.LocalDate

data class SupplierOffer(
    val code: String,
    val name: String,
    val lastPrice: Double,
    val averagePrice: Double,
    val lastDate: LocalDate?,
    val purchases: Int,
    val leadDays: Double?,
    val onTimeRate: Double?,
    val returnRate: Double,
    val score: Double,
)
