package com.pelbevex.erp.domain.sourcing

/** A supplier considered for sourcing. */
data class SourcingSupplier(
    val key: String,
    val name: String,
    val source: SourceKind,
    val verified: Boolean = false,
    val country: String = "",
    val city: String = "",
    val phone: String = "",
    val rating: Double = 0.0,
    val quality: Double = 0.0,
    val delivery: Double = 0.0,
    val communication: Double = 0.0,
    val reviews: Int = 0,
    val completedOrders: Int = 0,
    val returnRatePct: Double? = null,
    val onTimePct: Double? = null,
    val paymentOptions: List<String> = emptyList(),
    val returnPolicy: String = "",
    val buyerProtection: Boolean = false,
    val creditDays: Int = 0,
)
