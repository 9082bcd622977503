/*
 * Restores the status-bar appearance when its effect leaves composition.
 */
package com.pelbevex.storefront.ui

import androidx.core.view.WindowInsetsControllerCompat

// Disposal result returned from DisposableEffect that restores the previous status bar appearance
internal class StoreShellRestoreStatusBars(
    private val insetsController:     WindowInsetsControllerCompat,
    private val previousLightStatusBars: Boolean,
    ) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Writes back the flag that was captured before the change, so the icons return to their
     * earlier light or dark style.
     */
    override fun dispose() {
        insetsController.isAppearanceLightStatusBars = previousLightStatusBars
    }
}
