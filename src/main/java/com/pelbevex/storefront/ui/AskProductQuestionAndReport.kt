/*
 * Sends a product question through the storefront API and reports the outcome through the notice
 * callback; the ask dialog is closed only when sending succeeds.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.StoreProduct

internal suspend fun askProductQuestionAndReport(
    api: StorefrontApi,
    product: StoreProduct,
    text: String,
    sessionToken: String,
    onNotice: (String) -> Unit,
    askDialog: MutableState<Boolean>,
) {
    runCatching {
        api.askProductQuestion(product.code, text, sessionToken)
    }.onSuccess { message ->
        askDialog.value = false
        onNotice(message)
    }.onFailure { failure ->
        onNotice(
            when {
                // An authentication failure gets a fixed sign-in message; any other failure shows
                // its own message, or a fixed fallback when that message is null.
                api.isAuthenticationFailure(failure) -> "انتهت جلسة المتجر. سجّل الدخول ثم أعد المحاولة."
                else -> failure.message ?: "تعذر إرسال السؤال الآن."
            },
        )
    }
}
