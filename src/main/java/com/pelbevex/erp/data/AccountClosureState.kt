/*
 * Immutable snapshot of an account closure, with its timing, reason and message.
 */
package com.pelbevex.erp.data

data class AccountClosureState(
    val canManage: Boolean,
    val status: String,
    val kind: String,
    val applied: Boolean,
    val effectiveAt: String,
    val deleteAfter: String,
    val reason: String,
    val endDate: String,
    val message: String
) {
    /**
     * True only when kind is exactly "cancel" and applied is false.
     */
    val cancelScheduled: Boolean
        get() = kind == "cancel" && !applied
}
