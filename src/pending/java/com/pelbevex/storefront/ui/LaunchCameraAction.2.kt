/*
 * Wraps the launchCamera call as a plain () -> Unit so a caller can pass it around, with every
 * argument captured once at construction.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreProduct

private class LaunchCameraAction(
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val visualCameraMatches: MutableState<List<StoreProduct>>,
    private val visualCameraSummary: MutableState<String>,
    private val visualCameraOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The MutableState holders are shared references, so each call works on their current values
     * rather than on values copied at construction.
     */
    override fun invoke() {
        launchCamera(
            context,
            cameraPermissionLauncher,
            visualCameraMatches,
            visualCameraSummary,
            visualCameraOpen,
        )
    }
}
