package com.pelbevex.erp.domain.sourcing

/** One needed item and its cells per supplier. */
data class SourcingRow(
    val need: SourcingNeed,
    /** Cells keyed by supplier key. */
    val cells: Map<String, SourcingCell>,
    /** Best cell, or null when there is none. */
    val best: SourcingCell?,
)
