package com.pelbevex.storefront.model

/** A return request with its lines. */
data class StoreReturnRequest(
    val returnId: String,
    val status: String,
    val statusText: String,
    val reason: String,
    val note: String,
    val lines: List<StoreReturnLine>,
    val refundAmount: Double,
    val decisionNote: String,
    val createdAt: String
)
