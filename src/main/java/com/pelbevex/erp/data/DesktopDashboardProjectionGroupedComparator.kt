/*
 * Sorts breakdown items by value in descending order by passing b before a to compareValues.
 */
package com.pelbevex.erp.data

import kotlin.comparisons.compareValues

// Largest values first.
class DesktopDashboardProjectionGroupedComparator : Comparator<DesktopDashboardBreakdown> {
    override fun compare(a: DesktopDashboardBreakdown, b: DesktopDashboardBreakdown): Int = compareValues(b.value, a.value)
}
