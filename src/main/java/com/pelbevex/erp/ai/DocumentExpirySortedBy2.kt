/*
 * Sorts HrDocumentRecord values so the smallest daysUntilExpiry comes first; non-record arguments
 * throw ClassCastException.
 */
package com.pelbevex.erp.ai

class DocumentExpirySortedBy2<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = kotlin.comparisons.compareValues((a as com.pelbevex.erp.data.model.HrDocumentRecord).daysUntilExpiry, (b as com.pelbevex.erp.data.model.HrDocumentRecord).daysUntilExpiry)
}
