/*
 * Extension on Activity that asks its window to use the display's fastest refresh mode at the
 * current resolution; runCatching swallows any failure, so callers never see an exception from it.
 */
package com.pelbevex.erp

import android.app.Activity
import android.os.Build

fun Activity.preferFastestDisplay() {
    // Prefer the highest refresh rate among modes that keep the current physical resolution,
    // so density and layout stay unchanged.
    runCatching {
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        } ?: return
        val current = display.mode
        val fastest = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .maxByOrNull { it.refreshRate }
            ?: return
        // The attributes are rewritten only when the fastest mode is not already active or
        // requested, and reassigning window.attributes is what pushes the change to the window.
        if (fastest.modeId != current.modeId || window.attributes.preferredDisplayModeId != fastest.modeId) {
            window.attributes = window.attributes.apply { preferredDisplayModeId = fastest.modeId }
        }
    }
}
