/*
 * Shared constants for the exact Arabic status texts a voucher's status field takes.
 */
package com.pelbevex.erp.data.model

/** Canonical Arabic voucher `status` values. */
object VoucherStatus {
    const val DRAFT = "مسودة"
    const val AWAITING = "بانتظار الموافقة"
    const val POSTED = "مرحّل"
    const val IN_TRANSIT = "في الطريق"
    const val REVERSED = "معكوس"
    const val CANCELLED = "ملغى"
}
