/*
 * Holds a supplier's delivery lead time, its spread, on-time rate and sample count.
 */
package com.pelbevex.erp.data

internal data class SupplierDelivery(val leadDays: Double?, val leadStd: Double, val onTimeRate: Double?, val samples: Int)
