/*
 * Packages the view model with the job, loading and password-step state into a no-argument
 * callback. Each invocation runs continueToPassword with those same holders.
 */
package com.pelbevex.erp.feature.auth

internal class ContinueToPasswordAction(
    private val vm: AuthViewModel,
    private val googleJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val googleLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val passwordStep: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        continueToPassword(vm, googleJob, googleLoading, passwordStep)
    }
}
