package com.pelbevex.erp.domain.sourcing

/** The outcome of a sourcing comparison across suppliers. */
data class SourcingResult(
    val needs: List<SourcingNeed>,
    /** Suppliers shown as comparison columns. */
    val columns: List<SupplierScore>,
    /** Every scored supplier. */
    val all: List<SupplierScore>,
    val rows: List<SourcingRow>,
    val recommendations: List<SourcingRecommendation>,
    val splitTotal: Double,
    val splitSuppliers: Int,
    val estimatedTotal: Double,
    /** Needs that no supplier covers. */
    val uncovered: List<SourcingNeed>,
    val priority: SourcingPriority,
)
