/*
 * Per-supplier summary that the supplier comparators sort by overdue count, earliest date and
 * total.
 */
package com.pelbevex.erp.ai

import java.time.LocalDate

data class SupplierPriority(
        val name: String,
        val total: Double,
        val earliest: LocalDate,
        val overdueCount: Int,
        val estimatedDates: Int,
    )
