/*
 * Sorts PaymentProviderConfig values ascending by arabicName alone, with no fallback when the name
 * is blank.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PaymentProviderConfig
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy5<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as PaymentProviderConfig).arabicName, (b as PaymentProviderConfig).arabicName)
    }
}
