/*
 * Saves the phone number held in the page state through the auth repository, suspending until the
 * repository returns its result.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AccountVerification

internal suspend fun saveVerificationPhoneStep(
    graph: AppGraph,
    phone: MutableState<String>,
    onChanged: (AccountVerification) -> Unit,
    state: MutableState<AccountVerification?>,
    message: MutableState<String?>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result = graph.authRepository.saveVerificationPhone(phone.value)
    // The result goes to accountVerificationPageApply along with the page state holders, the same
    // way verifyAccountStep handles its result.
    accountVerificationPageApply(onChanged, state, message, code, busy, result)
}
