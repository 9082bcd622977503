/*
 * Orders HrDocumentRecord items by ascending daysUntilExpiry; any argument of another type fails
 * the cast.
 */
package com.pelbevex.erp.ai

class DocumentExpirySortedBy1<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = kotlin.comparisons.compareValues((a as com.pelbevex.erp.data.model.HrDocumentRecord).daysUntilExpiry, (b as com.pelbevex.erp.data.model.HrDocumentRecord).daysUntilExpiry)
}
