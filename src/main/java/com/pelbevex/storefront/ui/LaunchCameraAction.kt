/*
 * Wraps the shell's camera launch into a no-argument () -> Unit. It captures the context, a
 * permission launcher and three visual-camera state holders (product list, summary text, open
 * flag), and forwards them unchanged to storeShellLaunchCamera on each call.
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
    override fun invoke() {
        storeShellLaunchCamera(
            context = context,
            cameraPermissionLauncher = cameraPermissionLauncher,
            visualCameraMatches = visualCameraMatches,
            visualCameraSummary = visualCameraSummary,
            visualCameraOpen = visualCameraOpen,
        )
    }
}
