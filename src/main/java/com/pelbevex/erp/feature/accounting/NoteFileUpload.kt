/*
 * Uploads a file chosen by content URI as a note attachment: on the IO dispatcher it reads the
 * display name, MIME type and bytes, posts them Base64-encoded as JSON, then appends the server's
 * returned record to attached. Any failure becomes a message in problem, and busy is cleared
 * afterwards either way.
 */
package com.pelbevex.erp.feature.accounting

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun uploadNoteFile(
    client: ApiClient,
    context: Context,
    uri: Uri,
    attached: MutableState<List<NoteFile>>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val (name, mime, bytes) = withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val extras = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            val fileName = extras?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: "ملف"
            val data = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("تعذر قراءة الملف.")
            // Files over 8 * 1024 * 1024 = 8,388,608 bytes fail here, and the message reaches
            // problem.
            require(data.size <= 8 * 1024 * 1024) { "أكبر حجم للمرفق 8 م.ب." }
            Triple(fileName, resolver.getType(uri) ?: "application/octet-stream", data)
        }
        val body = JSONObject()
            .put("name", name)
            .put("mime", mime)
            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        // Allows 120,000 ms for the response; the attachment keeps the server's name, MIME and
        // size, not the local ones.
        val stored = client.postWithReadTimeout("/api/v1/accounting/notes/files", body, 120_000).body
        NoteFile(
            id = stored.optString("id"),
            name = stored.optString("name"),
            mime = stored.optString("mime"),
            size = stored.optLong("size"),
        )
    }.onSuccess { attached.value = attached.value + it }
        .onFailure { problem.value = it.message ?: "تعذر إرفاق الملف." }
    busy.value = false
}
