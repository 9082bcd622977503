/*
 * Orders sales invoices by remaining amount, largest outstanding receivable first, by comparing b
 * before a.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.SalesInvoice

import java.util.Comparator

class SalesReceivableComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as SalesInvoice).remainingAmount,
            (a as SalesInvoice).remainingAmount)
}
