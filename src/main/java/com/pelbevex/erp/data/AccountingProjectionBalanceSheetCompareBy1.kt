/*
 * Orders balance sheet lines by the value AccountingProjection.sectionOrder returns for each
 * section, so sections follow that defined sequence.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.FinancialStatementLine

class AccountingProjectionBalanceSheetCompareBy1 : Comparator<FinancialStatementLine> {
    override fun compare(
        a: FinancialStatementLine,
        b: FinancialStatementLine,
    ): Int = compareValues(AccountingProjection.sectionOrder(a.section), AccountingProjection.sectionOrder(b.section))
}
