/*
 * Packages the launchVoiceSearch call as a reusable () -> Unit, capturing the context, the
 * microphone permission launcher and the open flag once.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class LaunchVoiceSearchAction(
    private val context: Context,
    private val microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceSearchOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every invocation forwards the same three captured objects unchanged.
     */
    override fun invoke() {
        launchVoiceSearch(
            context,
            microphonePermissionLauncher,
            voiceSearchOpen,
        )
    }
}
