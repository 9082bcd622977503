/*
 * Shares one due message, preferring an app intent that carries a generated invoice file to the
 * recipient's number, and otherwise using the plain share path.
 */
package com.pelbevex.erp.feature.messaging

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject
import java.io.File

// Falls back to a plain share when the invoice file cannot be built or the app intent fails.
private suspend fun shareDueMessage(
    context: Context,
    message: DueMessage,
    graph: AppGraph,
    tenant: String,
    settings: MutableState<JSONObject>,
    company: String,
) {
    // Any exception while building the file becomes null and routes to the plain share below; the
    // sender label from settings wins over the company name unless it is blank.
    val attachedFile: File? = runCatching {
        InvoiceAttachment.file(
            context = context,
            graph = graph,
            tenant = tenant,
            company = settings.value.optString("senderLabel").ifBlank { company },
            spec = message.attach,
        )
    }.getOrNull()
    if (attachedFile != null) {
        runCatching {
            // The digits come from the recipient plus the configured country code, and the target
            // app defaults to com.whatsapp when settings leave it blank.
            context.startActivity(
                InvoiceAttachment.intent(
                    context = context,
                    file = attachedFile,
                    digits = waDigits(
                        message.to,
                        settings.value.optString("countryCode"),
                    ),
                    text = message.body,
                    app = settings.value.optString("waApp").ifBlank { "com.whatsapp" },
                )
            )
        }.onFailure {
            share(context, settings.value, message)
        }
    } else {
        share(context, settings.value, message)
    }
}
