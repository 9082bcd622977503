/*
 * Puts branches whose branchCode is MAIN, in any letter case, first, because true outranks false
 * in descending order.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrBranchRecord

internal class NativeSyncRepositoryMergeHrBranchesCompareByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as HrBranchRecord).branchCode.equals("MAIN", ignoreCase = true),
        (a as HrBranchRecord).branchCode.equals("MAIN", ignoreCase = true)
    )
}
