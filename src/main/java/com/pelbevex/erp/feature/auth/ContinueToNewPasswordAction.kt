/*
 * Wraps the sign-up state holders in a no-argument callback that forwards them to
 * continueToNewPassword. The holders are captured rather than their values, so every call passes
 * the same objects.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.runtime.State

internal class ContinueToNewPasswordAction(
    private val state: State<LoginUiState>,
    private val signUpEmailError: androidx.compose.runtime.MutableState<String?>,
    private val googleJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val googleLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val signUpPasswordStep: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        continueToNewPassword(
            state,
            signUpEmailError,
            googleJob,
            googleLoading,
            signUpPasswordStep,
        )
    }
}
