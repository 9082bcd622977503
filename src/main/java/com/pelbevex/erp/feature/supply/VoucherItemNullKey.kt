/*
 * Returns null for any item, so all voucher lines share one content type.
 */
package com.pelbevex.erp.feature.supply

/** Item content type lookup for the voucher lines list: every line has no content type. */
object VoucherItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
