/*
 * Maps stock voucher kinds to Arabic titles and number prefixes. Any unknown kind falls back to
 * transfer.
 */
package com.pelbevex.erp.data.model

object VoucherKind {
    const val TRANSFER="Transfer"
    const val RECEIPT="Receipt"
    const val ISSUE="Issue"
    fun title(kind:String):String=when(kind){RECEIPT->"إذن إضافة";ISSUE->"إذن صرف";else->"تحويل مخزني"}
    fun prefix(kind:String):String=when(kind){RECEIPT->"REC";ISSUE->"ISS";else->"TRF"}
}
