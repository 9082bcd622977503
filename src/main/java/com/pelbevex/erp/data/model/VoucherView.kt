package com.pelbevex.erp.data.model

/** A voucher row as shown in voucher lists. */
data class VoucherView(
    val voucherNo: String,
    val voucherDate: String,
    val voucherType: String,
    val amount: Double,
    val counterpartCode: String,
    val counterpartName: String,
    val description: String,
    val entryNo: String,
    val status: String
)
