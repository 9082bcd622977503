/*
 * Packages the voice search launch as a no-argument callback that passes its captured context,
 * microphone permission launcher and voiceSearchOpen state to
 * ProductsScreen.launchProductsVoiceSearch.
 */
package com.pelbevex.erp.feature.products

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ProductsVoiceSearchAction(
    private val context: Context,
    private val microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceSearchOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        launchProductsVoiceSearch(context, microphonePermissionLauncher, voiceSearchOpen)
    }
}
