/*
 * Orders vouchers newest first by voucherDate, since b is compared before a.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.VoucherView

class AccountingProjectionVouchersSortedByDescending1 : Comparator<VoucherView> {
    override fun compare(
        a: VoucherView,
        b: VoucherView,
    ): Int = compareValues(b.voucherDate, a.voucherDate)
}
