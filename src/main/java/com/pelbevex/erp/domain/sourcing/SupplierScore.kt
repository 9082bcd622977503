/*
 * Immutable scoring result for one supplier; the comparators in this package sort these by
 * overall, covered and total.
 */
package com.pelbevex.erp.domain.sourcing

data class SupplierScore(
    val supplier: SourcingSupplier,
    val covered: Int,
    val exact: Int,
    val total: Double,
    val price: Int,
    val quality: Int,
    val delivery: Int,
    val service: Int,
    val terms: Int,
    val coverage: Int,
    val overall: Int,
    val averageLeadDays: Int?,
    val rated: Boolean,
    val warranty: String,
    val sample: Boolean,
    val incoterms: String,
    val origins: String,
)
