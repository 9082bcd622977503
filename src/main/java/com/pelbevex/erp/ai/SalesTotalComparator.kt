/*
 * Orders sales invoices by total in descending order, biggest invoice first.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.SalesInvoice

import java.util.Comparator

class SalesTotalComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as SalesInvoice).total, (a as SalesInvoice).total)
}
