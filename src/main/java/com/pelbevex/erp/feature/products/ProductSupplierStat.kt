/*
 * Holds per-supplier figures in read-only fields; sources is a Set, so duplicate entries collapse,
 * and equality compares every field.
 */
package com.pelbevex.erp.feature.products

data class ProductSupplierStat(
    val name: String,
    val code: String,
    val phone: String,
    val times: Int,
    val quantity: Double,
    val lastPrice: Double,
    val lastDate: String,
    val lastDocument: String,
    val minPrice: Double,
    val averagePrice: Double,
    val sources: Set<String>,
    val isDefault: Boolean,
)
