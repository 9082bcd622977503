/*
 * Breaks ties left by previous by whether the HrBranchRecord in each pair's second slot has a
 * branchCode listed in explicitCodes, with listed branches placed first.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrBranchRecord
import java.util.HashSet

internal class NativeSyncRepositoryMergeHrBranchesLambda6ThenByDescending1<T>(
    private val previous: Comparator<T>,
    private val explicitCodes: HashSet<String>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var previousCompare = previous.compare(a, b)
        if (previousCompare == 0) {
            // Codes are trimmed and lowercased before the lookup, so explicitCodes must hold
            // trimmed lowercase codes; for example, " Main " matches an entry "main" but not
            // "Main".
            previousCompare = compareValues(
                explicitCodes.contains((b as Pair<*, *>).second.let { (it as HrBranchRecord).branchCode.trim().lowercase() }),
                explicitCodes.contains((a as Pair<*, *>).second.let { (it as HrBranchRecord).branchCode.trim().lowercase() })
            )
        }
        return previousCompare
    }
}
