/*
 * Summarises one cost center, and its profit figures are derived on each read.
 */
package com.pelbevex.erp.feature.accounting

internal class CenterResult(
    val name: String,
    val assigned: Boolean,
    val revenue: Double,
    val cogs: Double,
    val opex: Double,
    val entries: Int,
    val top: List<Pair<String, Double>>,
    val labels: List<Pair<String, Double>>,
) {
    val gross get() = revenue - cogs
    /**
     * For example, revenue 100, cogs 40 and opex 25 give gross 60 and result 35.
     */
    val result get() = gross - opex
}
