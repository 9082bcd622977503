package com.pelbevex.erp.data.model

/**
 * A voucher **reason** together with the **counterpart account** it is booked against.
 */
data class VoucherReason(
    val id: String,
    val title: String,
    val accountCode: String,   // "" for transfers (no counterpart account)
    val accountName: String,
    val hint: String
)
