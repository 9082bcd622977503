/*
 * Content-type function that returns null for whatever item it receives.
 */
package com.pelbevex.erp.feature.sales

object CashierCustodyNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
