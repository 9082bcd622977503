/*
 * Carries one account's amount and its percentage within a statement section.
 */
package com.pelbevex.erp.data.model

data class CommonSizeLine(
    val statement: String,
    val section: String,
    val accountCode: String,
    val accountName: String,
    val amount: Double,
    val percentage: Double
)
