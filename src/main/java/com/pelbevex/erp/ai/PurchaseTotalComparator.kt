/*
 * Orders purchase invoices by total in descending order, so the biggest invoice sorts first.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.PurchaseInvoice

import java.util.Comparator

class PurchaseTotalComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as PurchaseInvoice).total, (a as PurchaseInvoice).total)
}
