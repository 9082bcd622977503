package com.pelbevex.erp.feature.transport

/** A resolved location. */
data class PlaceHit(
    val name: String,           // short name
    val full: String,           // full display name
    val lat: Double,
    val lng: Double,
    val kind: String,
    val known: Boolean = false, // already a known place
)
