/*
 * Orders income statement lines by comparing their section values directly, not through
 * sectionOrder.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.FinancialStatementLine

class AccountingProjectionIncomeStatementCompareBy1 : Comparator<FinancialStatementLine> {
    override fun compare(
        a: FinancialStatementLine,
        b: FinancialStatementLine,
    ): Int = compareValues(a.section, b.section)
}
