package com.pelbevex.erp.data.model

import java.time.LocalDate

/**
 * Earned-value and schedule analysis of a project.
 *
 *   BAC = budget at completion · PV = planned value · EV = earned value · AC = actual cost
 *   SPI / CPI = schedule / cost performance index · EAC = estimate at completion
 *   ETC = estimate to complete · VAC = variance at completion
 *
 * [costed] marks an analysis based on a cost baseline.
 */
data class PmAnalysis(
    val bac: Double, val pv: Double, val ev: Double, val ac: Double,
    val spi: Double, val cpi: Double, val eac: Double, val etc: Double, val vac: Double,
    val progress: Double, val plannedProgress: Double,
    val forecastFinish: LocalDate, val plannedFinish: LocalDate,
    val delayDays: Int, val lateTasks: Int, val lateCritical: Int,
    val openRisks: Int, val highRisks: Int,
    val loggedHours: Double, val estimatedHours: Double,
    val health: PmHealth, val insights: List<String>,
    val costed: Boolean = false,
    val projectCosts: Double = 0.0,
)
