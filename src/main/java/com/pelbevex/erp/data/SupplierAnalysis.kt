/*
 * Holds one supplier's purchase figures and derives per-invoice and rate values plus a letter
 * grade from them. The derived values are worked out on each read and give 0.0 when there are no
 * invoices or no positive purchased value.
 */
package com.pelbevex.erp.data

import java.time.LocalDate

/** One supplier's buying behaviour across purchase invoices. */
data class SupplierAnalysis(
    val supplierCode: String,
    val supplierName: String,
    val invoiceCount: Int,
    val purchasedValue: Double,
    val outstanding: Double,
    val purchasedQuantity: Double,
    val returnValue: Double,
    val purchaseExpenses: Double,
    val productCount: Int,
    val share: Double,
    val priceIndex: Double?,
    val priceTrend: Double?,
    val onTimeRate: Double?,
    val averageLeadDays: Double?,
    val lastPurchase: LocalDate?,
    val soleSourceItems: Int,
    val score: Int,
    val notes: List<String>
) {
    val averageInvoice: Double get() = if (invoiceCount == 0) 0.0 else purchasedValue / invoiceCount
    val returnRate: Double get() = if (purchasedValue <= 0) 0.0 else returnValue / purchasedValue
    val expenseRate: Double get() = if (purchasedValue <= 0) 0.0 else purchaseExpenses / purchasedValue

    /**
     * Score bands are 80 and above for A, 65–79 for B, 50–64 for C and anything lower for D, so a
     * score of 72 gives B.
     */
    val grade: String get() = when {
        score >= 80 -> "A"
        score >= 65 -> "B"
        score >= 50 -> "C"
        else -> "D"
    }
}
