/*
 * Orders trial balance lines ascending by accountCode, the only sort key, so equal codes tie.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.TrialBalanceLine

class AccountingProjectionTrialBalanceSortedBy1 : Comparator<TrialBalanceLine> {
    override fun compare(
        a: TrialBalanceLine,
        b: TrialBalanceLine,
    ): Int = compareValues(a.accountCode, b.accountCode)
}
