/*
 * Breaks ties left by previous with a display name in ascending order: arabicName when it is not
 * blank, else englishName, else branchCode when englishName is blank too.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrBranchRecord

internal class NativeSyncRepositoryMergeHrBranchesThenBy1<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var previousCompare = previous.compare(a, b)
        if (previousCompare == 0) {
            // For example, a branch with blank arabicName and englishName and code B2 is compared
            // by the string B2, using case-sensitive String ordering.
            previousCompare = compareValues(
                (a as HrBranchRecord).arabicName.takeIf { it.isNotBlank() } ?: (a as HrBranchRecord).englishName.ifBlank { (a as HrBranchRecord).branchCode },
                (b as HrBranchRecord).arabicName.takeIf { it.isNotBlank() } ?: (b as HrBranchRecord).englishName.ifBlank { (b as HrBranchRecord).branchCode }
            )
        }
        return previousCompare
    }
}
