/*
 * Holds one editable stop with optional coordinates and a km text; a map pin is produced only when
 * both lat and lng are set.
 */
package com.pelbevex.erp.feature.transport

internal data class StopDraft(
    val name: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val km: String = "",
    val manual: Boolean = false
) {
    /** Map pin for this stop, or null while it has no coordinates. */
    val pin: MapPin?
        get() = if (lat != null && lng != null) MapPin(name, lat, lng) else null
}
