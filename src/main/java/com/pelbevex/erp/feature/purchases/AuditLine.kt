/*
 * One invoice line used in auditing: product code, name, quantity and per-unit cost.
 */
package com.pelbevex.erp.feature.purchases

data class AuditLine(
    val productCode: String,
    val name: String,
    val quantity: Double,
    val unitCost: Double,
)
