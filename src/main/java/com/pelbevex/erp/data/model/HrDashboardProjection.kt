package com.pelbevex.erp.data.model

/**
 * يمثل Projection واحدة للوحة HR.
 */
data class HrDashboardProjection(
    val totalEmployees: Int,
    val activeEmployees: Int,
    val monthlyBasicSalaryTotal: Double,
    val averageBasicSalary: Double,
    val departments: List<HrDimensionSummary>,
    val branches: List<HrDimensionSummary>,
    val contractTypes: List<HrDimensionSummary>,
)
