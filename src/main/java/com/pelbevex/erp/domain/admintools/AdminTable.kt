package com.pelbevex.erp.domain.admintools

/** One sub-table: a header row, data rows, and which column is highlighted (-1 for none). */
data class AdminTable(
    val title: String,
    val headers: List<String>,
    val rows: List<List<String>>,
    val highlight: Int = -1,
)
