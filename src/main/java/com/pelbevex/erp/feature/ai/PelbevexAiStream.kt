/*
 * Streams the chat answer as NDJSON, appending each text piece to the builder and posting a
 * cleaned copy of the full text to the line with answerId.
 */
package com.pelbevex.erp.feature.ai

import android.os.Handler
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

// Consumes the NDJSON answer stream and mirrors the cleaned text into the answer line on the main thread.
internal suspend fun postAnswerStream(
    graph: AppGraph,
    body: JSONObject?,
    written: StringBuilder,
    main: Handler,
    answerId: String,
    lines: SnapshotStateList<AiChatLine>,
) {
    graph.realtimeStreamingApiClient.postNdjsonStream(
        "/api/v1/ai/private/chat/stream",
        body!!,
        240_000,
        120_000,
        { event ->
            val type = event.optString("type")
            // A "done" message counts only when no delta arrived, so replies sent only at the end
            // still show.
            val piece = when (type) {
                "delta" -> event.optString("text")
                "done" -> if (written.isEmpty()) event.optString("message") else ""
                else -> ""
            }
            if (piece.isNotEmpty()) {
                written.append(piece)
                // Cleans the whole text, captured before posting so the handler sees a fixed
                // string.
                val snapshot = cleanScript(written.toString())
                main.post { replace(lines, answerId) { it.copy(text = snapshot) } }
            }
        },
    )
}
