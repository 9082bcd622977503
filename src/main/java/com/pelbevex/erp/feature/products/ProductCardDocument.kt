/*
 * Value holder with read-only fields that compares equal to any copy with the same field values;
 * incoming can be true, false or null.
 */
package com.pelbevex.erp.feature.products

data class ProductCardDocument(
    val date: String,
    val document: String,
    val kind: String,
    val party: String,
    val quantity: Double,
    val price: Double,
    val incoming: Boolean?,
)
