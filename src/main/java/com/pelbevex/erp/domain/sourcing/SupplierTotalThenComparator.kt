/*
 * Wraps another comparator and breaks its ties by total, lowest first.
 */
package com.pelbevex.erp.domain.sourcing

import kotlin.comparisons.compareValues

class SupplierTotalThenComparator<T : SupplierScore>(
    private val previousComparator: Comparator<T>,
  ) : Comparator<T> {
    override fun compare(
      a: T,
      b: T,
    ): Int {
      val previousCompare = previousComparator.compare(a, b)
      // Example: with equal overall, totals 10.5 and 12.0 put a first.
      return if (previousCompare != 0) previousCompare else compareValues(a.total, b.total)
    }
  }
