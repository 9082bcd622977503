/*
 * Sorts Product values ascending by arabicName, and an argument that is not a Product throws
 * ClassCastException.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.Product
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as Product).let { product ->
                product.arabicName.ifBlank {
                    // A blank or whitespace-only name is replaced by code, so an unnamed product
                    // with code A1 sorts as A1.
                    product.code
                }
            },
            (b as Product).let { product ->
                product.arabicName.ifBlank {
                    product.code
                }
            },
        )
    }
}
