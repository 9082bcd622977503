/*
 * Posts a course order with the chosen method and the trimmed reference and note. It then gives
 * onDone the server's redirect URL, a built wa.me link for WhatsApp, or null. Busy is set for the
 * request and cleared after success or failure alike, and failures store the server's message in
 * error.
 */
package com.pelbevex.erp.feature.courses

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONObject

// Places an order for the course. When the server returns no redirect URL and the
// chosen method is WhatsApp, a wa.me link with a prefilled order message is built instead.
internal suspend fun submitPurchase(
    busy: MutableState<Boolean>, api: CoursesApi, card: CourseCard,
    method: MutableState<String>, reference: MutableState<String>,
    note: MutableState<String>, onDone: (String?) -> Unit,
    options: MutableState<JSONObject?>, error: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        api.post("/${Uri.encode(card.id)}/orders",
            JSONObject().put("method", method.value)
                .put("reference", reference.value.trim())
                .put("note", note.value.trim()))
    }.onSuccess { res ->
        // The server may send an empty or literal "null" redirect URL
        val redirect = res.optString("redirectUrl").takeIf { it.isNotBlank() && it != "null" }
            ?: if (method.value == "whatsapp") {
                // Keeps only digits, so "+1 (555) 0100" becomes "15550100". A missing options
                // object or number gives an empty string and so a null redirect.
                val n = (options.value?.optString("whatsAppNumber") ?: "")
                    .filter { it.isDigit() }
                val msg = "طلب شراء كورس «${card.title}» رقم ${res.optJSONObject("order")?.optString("id") ?: ""}"
                if (n.isBlank()) null
                else "https://wa.me/$n?text=${Uri.encode(msg)}"
            } else null
        onDone(redirect)
    }.onFailure { error.value = it.serverMessage() }
    busy.value = false
}
