/*
 * Orders purchase invoices by remaining amount, largest outstanding balance first, by comparing b
 * before a.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.PurchaseInvoice

import java.util.Comparator

class PurchasePayableComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as PurchaseInvoice).remainingAmount,
            (a as PurchaseInvoice).remainingAmount)
}
