package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.Product

/** Result of parsing product spreadsheet rows. */
data class ProductSpreadsheetImportResult(
    val products: List<Product>,
    val createdCount: Int,
    val updatedCount: Int,
    val unchangedCount: Int,
    val skippedCount: Int,
    val sourceRowCount: Int,
    val warnings: List<String>
)
