package com.pelbevex.erp.data.model

/** How loaded one person is over the next two weeks. */
data class PmLoad(
    val person: String,
    val remainingHours: Double,
    val tasks: Int,
    val nextTwoWeeks: Double,
    /** Load as a percentage. */
    val loadPercent: Int,
)
