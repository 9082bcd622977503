/*
 * Sorts scores by overall, highest first, as the base of a comparator chain.
 */
package com.pelbevex.erp.domain.sourcing

import kotlin.comparisons.compareValues

class SupplierOverallDescendingComparator<T : SupplierScore> : Comparator<T> {
    override fun compare(
      a: T,
      b: T,
    ): Int {
      return compareValues(b.overall, a.overall)
    }
  }
