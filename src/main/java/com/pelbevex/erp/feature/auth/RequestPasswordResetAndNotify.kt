/*
 * Asks the view model for a password reset and reports the result, or a friendlier error, through
 * a snackbar.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun requestPasswordResetAndNotify(vm: AuthViewModel, value: String, snackbar: SnackbarHostState, showForgotPassword: MutableState<Boolean>) {
    // On success the dialog state closes first, because showSnackbar suspends until dismissed.
    vm.requestPasswordReset(value).onSuccess { resetMessage ->
        showForgotPassword.value = false
        snackbar.showSnackbar(resetMessage)
    }.onFailure {
        snackbar.showSnackbar(friendlyLoginError(it))
    }
}
