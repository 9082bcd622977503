/*
 * Bundles supplier stats, document rows and aggregate figures in read-only fields; daysOfCover is
 * nullable, so readers must handle the case where it is absent.
 */
package com.pelbevex.erp.feature.products

data class ProductCardFacts(
    val suppliers: List<ProductSupplierStat>,
    val documents: List<ProductCardDocument>,
    val onOrder: Double,
    val sold30: Double,
    val soldTotal: Double,
    val soldValue: Double,
    val boughtTotal: Double,
    val customers: Int,
    val lastSale: String,
    val lastPurchase: String,
    val daysOfCover: Int?,
)
