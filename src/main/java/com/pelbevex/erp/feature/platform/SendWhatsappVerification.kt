/*
 * Issues a verification code, opens WhatsApp with a prefilled Arabic message and reports the
 * result. busyState brackets the work, and messageState and failedState show the result.
 */
package com.pelbevex.erp.feature.platform

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

internal suspend fun sendWhatsappVerification(busyState: MutableState<Boolean>, subscriber: PlatformSubscriber, graph: AppGraph, whatsappState: MutableState<String>, messageState: MutableState<String>, failedState: MutableState<Boolean>, context: Context) {
    busyState.value = true
    runCatching {
        // Saves the number first only if the field was edited, so the code goes to the number
        // being shown.
        if (whatsappState.value != subscriber.whatsapp) PlatformSubscribers.setWhatsapp(graph.apiClient, subscriber.email, whatsappState.value)
        PlatformSubscribers.issueCode(graph.apiClient, subscriber.email)
    }.onSuccess { code ->
        val ownerName = code.fullName.ifBlank { subscriber.ownerName }
        // Falls back to the stored owner name when the issued code carries a blank full name.
        openWhatsApp(whatsappState, messageState, failedState, context, "مرحبًا $ownerName، رمز توثيق حسابك في Tallbrook: ${code.code}\nاكتبه في التطبيق: الحساب ← توثيق الحساب. صالح لمدة 30 دقيقة. لا تشاركه مع أحد.")
        messageState.value = "فُتح واتساب برسالة رمز التوثيق؛ اضغط إرسال."
        failedState.value = false
    }.onFailure {
        // Shows the exception's message, or a generic Arabic error when it has none.
        messageState.value = it.message ?: "تعذر إصدار الرمز."
        failedState.value = true
    }
    busyState.value = false
}
