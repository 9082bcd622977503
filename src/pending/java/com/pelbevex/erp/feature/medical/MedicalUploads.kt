/*
 * Uploads each picked document in turn to the service at base and reads its text locally, then
 * merges that text into the record. Per-file failures are caught so the loop goes on, and only the
 * last error message is kept for the status line. After the loop it saves the file count and
 * appends the text, filling Date and Kind only where the record leaves them unset.
 */
package com.pelbevex.erp.feature.medical

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.ai.PelbevexDocumentIntelligenceEngine
import com.pelbevex.erp.ai.DocumentAttachmentInput
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.RecordActions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============================================================================
//  الطب — الرفع واستخراج المعلومات
// ============================================================================

// الخدمة تعيد files بأسماء الملفات المرفوعة، وتحلّ القائمة محل القائمة الحالية.
private suspend fun documentExtraUpload(
    uris: List<Uri>, actions: RecordActions, doc: SyncedRecord,
    status: MutableState<String>,
    context: Context, graph: AppGraph,
    base: String, files: MutableState<List<String>>,
    busy: MutableState<Boolean>,
) {
    val allText = mutableListOf<String>()
    var lastError: String? = null
    uris.forEachIndexed { idx, uri ->
        status.value = "جارٍ الرفع والقراءة ${idx + 1} من ${uris.size}…"
        // A failure while reading, uploading or extracting skips the remaining steps for that file
        // only; the next uri is still processed.
        runCatching {
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("تعذرت قراءة الملف.")
            }
            // With no extension, ".jpg" is appended before upload, so "scan" is sent as
            // "scan.jpg"; a blank resolver type falls back to a PDF or JPEG type by extension.
            val origin = nameOf(context, uri).ifBlank { "page.jpg" }
            val mime = context.contentResolver.getType(uri).orEmpty()
                .ifBlank { if (origin.endsWith(".pdf", true)) "application/pdf" else "image/jpeg" }
            val response = graph.apiClient.postWithReadTimeout(base,
                uploadBody(bytes, if (origin.contains('.')) origin else "$origin.jpg", mime, "document"), 120_000)
            (response.body.optJSONArray("files"))?.let { arr ->
                files.value = (0 until arr.length()).map { arr.optString(it) }
            }
            // Extraction runs only after a successful upload, so a file the service rejects
            // contributes no text.
            val extracted = PelbevexDocumentIntelligenceEngine(context.applicationContext)
                .extract(listOf(DocumentAttachmentInput(uri, origin, mime, bytes.size.toLong())))
            extracted.readableFiles.forEach { file -> allText += file.text.trim() }
        }.onFailure { lastError = it.message ?: "تعذر الرفع." }
    }
    // If every upload failed, the count still reflects the previous list, since files is only
    // replaced from a response.
    actions.edit("Files", files.value.size.toString())
    if (allText.isNotEmpty()) {
        // نصّ الملفات يُضاف إلى النص الموجود، ومنه تُستنتج الحقول حيث تكون فارغة.
        val blob = listOf(doc.get("Text"), allText.joinToString("\n\n")).filter { it.isNotBlank() }.joinToString("\n\n")
        actions.edit("Text", blob)
        // Date is written only when empty, while Kind may replace an empty value or "report".
        blob.guessDate()?.let { if (doc.get("Date").isBlank()) actions.edit("Date", it) }
        blob.guessKind()?.let { if (doc.get("Kind") in setOf("", "report")) actions.edit("Kind", it) }
    }
    status.value = if (lastError == null)
        "رُفع ${uris.size} ملف" + (if (allText.isEmpty()) "؛ لم يُقرأ نص منه." else " وقُرئ نصّه؛ راجعه واحفظ.")
    else "تعذر بعضها: $lastError"
    busy.value = false
}
