/*
 * Carries one named group's employee count and summed basic salary.
 */
package com.pelbevex.erp.data.model

data class HrDimensionSummary(
    val name: String,
    val employees: Int,
    val basicSalaryTotal: Double,
)
