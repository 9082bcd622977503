/*
 * Buyer priority presets, each pairing a display title with integer weights for six sourcing
 * factors in constructor order: price, quality, delivery, service, terms, coverage.
 */
package com.pelbevex.erp.domain.sourcing

/** The buyer's priority preset — each one reweights the sourcing factors. */
enum class SourcingPriority(
    val title: String,
    val price: Int, val quality: Int, val delivery: Int,
    val service: Int, val terms: Int, val coverage: Int,
) {
    /**
     * Every preset's six weights add up to 100, as here: 30+20+15+10+10+15.
     */
    Balanced("متوازن", 30, 20, 15, 10, 10, 15),
    Price("الأقل سعرًا", 50, 12, 10, 6, 7, 15),
    Quality("الجودة أولًا", 18, 38, 14, 12, 8, 10),
    Speed("الأسرع توريدًا", 20, 15, 40, 8, 7, 10),
}
