// Left out (p7-shell): a repeat of the class in ContinueToPasswordAction.kt (same name, same members); kept verbatim, commented out.
/*
/*
 * Wraps continueToPassword as a no-argument callback, binding the view model and three Compose
 * states once so each call passes them along.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class ContinueToPasswordAction(
    private val vm: AuthViewModel,
    private val googleJob: MutableState<Job?>,
    private val googleLoading: MutableState<Boolean>,
    private val passwordStep: MutableState<Boolean>,
) : () -> Unit { override fun invoke() = continueToPassword(vm, googleJob, googleLoading, passwordStep) }
*/
