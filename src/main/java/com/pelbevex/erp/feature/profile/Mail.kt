/*
 * Company mail: one message as GET /api/v1/mail lists it under "inbox" or "sent", the load of that
 * mail data, and the round initial that stands for a sender.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

data class Mail(
    val id: String,
    val from: String,
    val fromName: String,
    val to: List<String>,
    val cc: List<String>,
    val subject: String,
    val body: String,
    val at: String,
    val read: Boolean,
    val via: String,
)

private fun JSONArray?.texts(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/** The messages of one folder ("inbox" or "sent"); a message counts as read when [myId] is among its readers. */
fun mailsIn(data: JSONObject?, myId: String, folder: String): List<Mail> {
    val arr = data?.optJSONArray(folder) ?: return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
        Mail(
            id = o.optString("id"),
            from = o.optString("from"),
            fromName = o.optString("fromName"),
            to = o.optJSONArray("to").texts(),
            cc = o.optJSONArray("cc").texts(),
            subject = o.optString("subject"),
            body = o.optString("body"),
            at = o.optString("at"),
            read = o.optBoolean("read") || myId in o.optJSONArray("readBy").texts(),
            via = o.optString("via").takeUnless { it == "app" }.orEmpty(),
        )
    }
}

/** Loads the company mail data (GET /api/v1/mail) into [onData]; a failure's text goes to [onProblem]. */
fun loadMail(scope: CoroutineScope, graph: AppGraph, onData: (JSONObject) -> Unit, onProblem: (String?) -> Unit) {
    scope.launch {
        runCatching { graph.apiClient.get("/api/v1/mail").body }
            .onSuccess { onData(it); onProblem(null) }
            .onFailure { onProblem(it.message) }
    }
}

/** A round badge with the first letter of [name]. */
@Composable
fun Avatar(name: String, size: Int) {
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(name.trim().take(1).uppercase(), fontWeight = FontWeight.SemiBold, fontSize = (size * 0.42).sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}
