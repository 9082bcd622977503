package com.pelbevex.erp.data.model

import java.time.LocalDate

/** A task the leveler moved to another date. */
data class PmLevelMove(
    val row: PmScheduled,
    val to: LocalDate,
    /** Number of days moved. */
    val days: Int,
)
