/*
 * Captures everything performBiometric needs, including the FragmentActivity and snackbar host, so
 * biometric sign-in can start later from a coroutine. Success is reported through the same graph,
 * haptics and onSignedIn trio used by the other sign-in callbacks.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.fragment.app.FragmentActivity

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser

internal class BiometricSignInTask(
    private val activity: FragmentActivity,
    private val busy: Boolean,
    private val graph: AppGraph,
    private val snackbar: SnackbarHostState,
    private val biometricLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val haptics: HapticFeedback,
    private val onSignedIn: (AuthUser) -> Unit,
) {
    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend fun invoke() {
        performBiometric(
            activity,
            busy,
            graph,
            snackbar,
            biometricLoading,
            haptics,
            onSignedIn,
        )
    }
}
