/*
 * Holds one month's payment split, with VAT set to zero when it is not given.
 */
package com.pelbevex.erp.feature.commercial

/** One month of payments: cash, credit and VAT; the total covers cash and credit only. */
data class MonthPayment(
    val month: String,
    val cash: Double,
    val credit: Double,
    val vat: Double = 0.0,
) {
    /**
     * VAT is left out, so cash 100, credit 50 and VAT 15 give 150.
     */
    val total: Double get() = cash + credit
}
