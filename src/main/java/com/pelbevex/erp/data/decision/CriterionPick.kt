package com.pelbevex.erp.data.decision

/**
 * Bundles a keyed, titled list of scores with a chosen index and a note.
 */
data class CriterionPick(
    val key: String, val title: String, val scores: List<Double>, val best: Int, val note: String,
)
