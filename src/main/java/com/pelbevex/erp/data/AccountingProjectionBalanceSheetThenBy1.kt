/*
 * Adds an account code tiebreak to a balance sheet line comparator.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.FinancialStatementLine

class AccountingProjectionBalanceSheetThenBy1(private val base: Comparator<FinancialStatementLine>) : Comparator<FinancialStatementLine> {
    override fun compare(
        a: FinancialStatementLine,
        b: FinancialStatementLine,
    ): Int {
        // Base decides first, and same-section lines then sort by accountCode, so codes 1100 and
        // 1200 keep that order.
        val previousCompare = base.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.accountCode, b.accountCode)
    }
}
