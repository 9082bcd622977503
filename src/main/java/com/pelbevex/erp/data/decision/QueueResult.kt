/*
 * Holds one multi-server queue's steady-state measures and hourly cost, with a flag for whether it
 * is stable.
 */
package com.pelbevex.erp.data.decision

data class QueueResult(
    val servers: Int,
    val utilization: Double,
    val p0: Double,                   // P(system empty)
    val probabilityWait: Double,      // P(wait)
    val lq: Double,
    val l: Double,
    val wq: Double,
    val w: Double,
    val costPerHour: Double,
    val stable: Boolean,
)
