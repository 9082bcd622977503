/*
 * Holds one purchase invoice line's quantity and base cost, plus its allocated expenses and landed
 * cost totals.
 */
package com.pelbevex.erp.data

data class PurchaseCostLineAnalysis(
    val invoiceNo: String,
    val supplierName: String,
    val productCode: String,
    val productName: String,
    val quantity: Double,
    val baseCost: Double,
    val allocatedExpenses: Double,
    val landedCost: Double,
    val landedUnitCost: Double
)
