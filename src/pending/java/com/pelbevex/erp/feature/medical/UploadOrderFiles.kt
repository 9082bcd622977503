/*
 * Uploads each picked file for a medical order to the server in turn, copying the returned study
 * uid and image count into the order through the record actions. For report uploads of non-DICOM
 * files, it also runs OCR and keeps the text. Progress and the final summary go into the shared
 * status, and busy is cleared at the end.
 */
package com.pelbevex.erp.feature.medical

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseInvoiceOcrEngine
import com.pelbevex.erp.feature.records.RecordActions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Upload the picked images / DICOM files for this order one by one and copy
 * the returned study uid and image count into the order. A "report" kind also
 * runs on-device OCR on each uploaded non-DICOM file and keeps the text.
 */
private suspend fun uploadOrderFiles(
    uris: List<Uri>, status: MutableState<String?>, context: Context, graph: AppGraph,
    tenant: String, order: SyncedRecord, actions: RecordActions,
    kind: MutableState<String>, readText: MutableState<String?>, busy: MutableState<Boolean>,
) {
    var done = 0
    var fail: String? = null
    // Each file's failure is caught on its own, so later files still upload; only the last failure
    // message is kept.
    uris.forEachIndexed { i, uri ->
        status.value = "جارٍ الرفع ${i + 1} من ${uris.size}…"
        try {
            val bytes = withContext(Dispatchers.IO) {
                readUriBytes(context, uri)
            }
            val name = nameOf(context, uri)
            val res = graph.apiClient.postWithReadTimeout(
                "/api/v1/medical/tenant/${Uri.encode(tenant)}/orders/${Uri.encode(order.key)}/upload",
                uploadBody(bytes, name, context.contentResolver.getType(uri).orEmpty(), kind.value),
                120_000,
            )
            val res0 = res.body
            // Mirror the study uid and image count the server returns.
            actions.edit("StudyUid", res0.optString("studyUid"))
            actions.edit("Images", res0.optInt("images").toString())
            done++
            if (kind.value == "report" && !name.endsWith(".dcm", ignoreCase = true)) {
                // OCR works on a file, so the bytes go to a temporary file that the finally block
                // deletes even if recognition throws.
                val tmp = File(uploadFolder(context), "read-${System.currentTimeMillis()}.jpg")
                tmp.writeBytes(bytes)
                try {
                    // Blank text becomes null, and each report file replaces the previous text.
                    readText.value = PurchaseInvoiceOcrEngine.recognize(context, tmp).text
                        .trim().ifBlank { null }
                } finally {
                    tmp.delete()
                }
            }
        } catch (t: Throwable) {
            fail = t.message ?: "تعذر الرفع."
        }
    }
    // With three files and one failure, done is 2, so the summary reports 2 of 3 with the error.
    status.value = if (fail != null) "رُفع $done من ${uris.size}: $fail"
    else "رُفع $done ملف؛ احفظ الطلب."
    busy.value = false
}
