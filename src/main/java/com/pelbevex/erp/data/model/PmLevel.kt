package com.pelbevex.erp.data.model

import java.time.LocalDate

/** The result of smoothing the schedule to a daily-hour capacity. */
data class PmLevel(
    val moves: List<PmLevelMove>,
    val stuck: List<PmScheduled>,
    val before: LocalDate,
    val after: LocalDate,
    val dailyCapacity: Double,
)
