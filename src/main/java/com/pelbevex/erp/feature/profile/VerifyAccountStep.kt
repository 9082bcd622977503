/*
 * Submits the entered verification code to the auth repository and suspends until the verification
 * result comes back.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AccountVerification

internal suspend fun verifyAccountStep(
    graph: AppGraph,
    code: MutableState<String>,
    onChanged: (AccountVerification) -> Unit,
    state: MutableState<AccountVerification?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = graph.authRepository.verifyAccount(code.value)
    // The code state just read is also passed to the apply step.
    accountVerificationPageApply(onChanged, state, message, code, busy, result)
}
