/*
 * Orders financial statement lines by amount, largest first, so negative amounts sort after all
 * positive ones.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.FinancialStatementLine

import java.util.Comparator

class FinancialStatementAmountComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as FinancialStatementLine).amount, (a as FinancialStatementLine).amount)
    }
}
