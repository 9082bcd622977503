/*
 * Plain value grouping a date, moved rows, cost, flags and durations.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate

data class PmScenario(
    val after: LocalDate,
    val delta: Int,
    val moved: List<PmScenarioMove>,
    val extraCost: Double,
    val criticalChanged: Boolean,
    val newDuration: Int,
)
