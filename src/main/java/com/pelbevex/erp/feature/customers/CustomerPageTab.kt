/*
 * Defines the customer page's three tabs, each with its Arabic display title.
 */
package com.pelbevex.erp.feature.customers

internal enum class CustomerPageTab(val title: String) { Customers("العملاء"), Report("تقرير العملاء"), Balances("رصيد العملاء") }
