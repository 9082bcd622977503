/*
 * Wraps a statement line comparator, keeping its order and breaking its ties by accountCode.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.FinancialStatementLine

class AccountingProjectionIncomeStatementThenBy1(private val base: Comparator<FinancialStatementLine>) : Comparator<FinancialStatementLine> {
    override fun compare(
        a: FinancialStatementLine,
        b: FinancialStatementLine,
    ): Int {
        // A nonzero base result wins, and only equal base results fall through, so lines in the
        // same section list by code.
        val previousCompare = base.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.accountCode, b.accountCode)
    }
}
