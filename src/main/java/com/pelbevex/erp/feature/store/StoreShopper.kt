/*
 * Immutable record of one storefront customer's contact details, account flags, order count and
 * total, private to this file.
 */
package com.pelbevex.erp.feature.store

internal data class StoreShopper(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val whatsApp: String,
    val city: String,
    val createdAt: String,
    val active: Boolean,
    val orders: Int,
    val total: Double,
    val lastOrderAt: String,
    val verified: Boolean,
    val allowOffers: Boolean,
)
