/*
 * Being private at top level, this two-value enum is visible only inside this file.
 */
package com.pelbevex.erp.feature.sales

/**
 * Views within the sales feature.
 */
private enum class SalesView {
    NEW_SALE,
    INVOICES,
}
