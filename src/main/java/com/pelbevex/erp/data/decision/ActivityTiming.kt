/*
 * Carries per-activity timing values, slack and a critical flag, keyed by id.
 */
package com.pelbevex.erp.data.decision

data class ActivityTiming(
    val id: String,
    val es: Double,
    val ef: Double,
    val ls: Double,
    val lf: Double,
    val slack: Double,
    val critical: Boolean,
)
