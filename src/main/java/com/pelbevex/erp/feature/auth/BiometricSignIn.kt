/*
 * Wraps biometric sign-in as a private suspend function that passes every argument unchanged to
 * performBiometric.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.fragment.app.FragmentActivity
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser

/**
 * Being suspend, it must run inside a coroutine; busy, loading state and callback go through as
 * is.
 */
private suspend fun biometricSignIn(activity: FragmentActivity, busy: Boolean, graph: AppGraph, snackbar: SnackbarHostState, biometricLoading: MutableState<Boolean>, haptics: HapticFeedback, onSignedIn: (AuthUser) -> Unit) { performBiometric(activity, busy, graph, snackbar, biometricLoading, haptics, onSignedIn) }
