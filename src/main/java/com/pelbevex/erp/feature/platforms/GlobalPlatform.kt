/*
 * Describes a top-level platform by key, title and pages, keeping its colour as a raw ARGB long.
 */
package com.pelbevex.erp.feature.platforms

import androidx.compose.ui.graphics.Color
import com.pelbevex.erp.ui.theme.toned

/** Top-level platform with its [pages]; [color] is the toned form of [argb]. */
data class GlobalPlatform(
    val key: String,
    val title: String,
    private val argb: Long,
    val pages: List<PlatformPage>
) {
    /**
     * Computed through toned on every read, so nothing caches the Color.
     */
    val color: Color get() = argb.toned()
}
