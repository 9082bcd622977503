/*
 * Holds one named ratio, a nullable value, its unit and a note.
 */
package com.pelbevex.erp.data.model

data class FinancialRatio(
    val name: String,
    val value: Double?,
    val unit: String,
    val note: String
)
