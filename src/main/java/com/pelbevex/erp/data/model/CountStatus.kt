/*
 * Defines the fixed status values for counts, which are stored and compared as plain strings.
 */
package com.pelbevex.erp.data.model

object CountStatus {
    const val DRAFT = "مسودة"
    const val COUNTING = "قيد العد"
    const val APPROVED = "معتمد"
    const val POSTED = "مرحل"
    const val CANCELLED = "ملغى"
}
