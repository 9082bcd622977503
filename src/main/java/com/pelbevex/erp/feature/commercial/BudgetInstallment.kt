/*
 * Holds one budget installment as a date string and a percentage.
 */
package com.pelbevex.erp.feature.commercial

data class BudgetInstallment(val date: String, val percent: Double)
