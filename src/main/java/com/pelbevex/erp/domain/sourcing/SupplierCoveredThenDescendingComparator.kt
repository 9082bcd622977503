/*
 * Wraps another comparator and breaks its ties by covered, highest first.
 */
package com.pelbevex.erp.domain.sourcing

import kotlin.comparisons.compareValues

class SupplierCoveredThenDescendingComparator<T : SupplierScore>(
    private val previousComparator: Comparator<T>,
  ) : Comparator<T> {
    override fun compare(
      a: T,
      b: T,
    ): Int {
      val previousCompare = previousComparator.compare(a, b)
      // Swapped arguments: covered 5 sorts before covered 3 when the previous comparator returns
      // 0.
      return if (previousCompare != 0) previousCompare else compareValues(b.covered, a.covered)
    }
  }
