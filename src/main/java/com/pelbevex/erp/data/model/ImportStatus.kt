/*
 * Defines the shipment status keys and their Arabic display texts; keyOf maps stored Arabic status
 * text to a key and arabic maps a key back to display text.
 */
package com.pelbevex.erp.data.model

object ImportStatus {
    // حالة الشحنة تُخزَّن عربياً، والمفتاح الإنجليزي مشتقّ منها.
    const val DRAFT = "draft"
    const val SHIPPED = "shipped"
    const val RECEIVED = "received"
    const val CANCELLED = "cancelled"

    /**
     * keyOf matches fragments of these texts. Cancellation is tested first, so text holding both
     * the cancelled and received fragments gives CANCELLED. Any unmatched or empty text gives
     * SHIPPED.
     */
    const val DRAFT_AR = "مسودة"
    const val SHIPPED_AR = "في الطريق"
    const val RECEIVED_AR = "مستلمة"
    const val CANCELLED_AR = "ملغاة"

    /** يحوّل الحالة العربية المُخزَّنة إلى مفتاح إنجليزي. */
    fun keyOf(status: String): String = when {
        "ملغ" in status -> CANCELLED
        "مستلم" in status || "وصل" in status || "مقفل" in status -> RECEIVED
        "مسود" in status -> DRAFT
        else -> SHIPPED
    }

    /** عرض عربي لمفتاح إنجليزي. */
    fun arabic(key: String): String = when (key) {
        // Any other key, including an unknown one, displays as SHIPPED_AR.
        RECEIVED -> RECEIVED_AR
        DRAFT -> DRAFT_AR
        CANCELLED -> CANCELLED_AR
        else -> SHIPPED_AR
    }
}
