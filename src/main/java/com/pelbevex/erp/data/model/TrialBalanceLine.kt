package com.pelbevex.erp.data.model

/** Строка оборотно-сальдовой ведомости: обороты за период и сальдо на конец. */
data class TrialBalanceLine(
    val accountCode: String,
    val accountName: String,
    val movementDebit: Double,
    val movementCredit: Double,
    val balanceDebit: Double,
    val balanceCredit: Double,
)
