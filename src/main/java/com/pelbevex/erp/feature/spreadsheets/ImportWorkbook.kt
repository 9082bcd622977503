/*
 * Imports a picked XLSX or CSV file as a new workbook. It reads the bytes through the content
 * resolver, takes the next workbook code from the current snapshot, decodes the file by its
 * extension and saves the result. Any thrown error only sets errorState. Success stores the new
 * snapshot and resets the view.
 */
package com.pelbevex.erp.feature.spreadsheets

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.SpreadsheetFileCodec
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.importWorkbook(
    context: Context,
    uri: Uri,
    graph: AppGraph,
    tenant: String,
    snapshotState: MutableState<NativeErpSnapshot?>,
    errorState: MutableState<String?>,
    sectionState: MutableState<SheetsSection>,
    filterState: MutableState<HomeFilter>,
) {
    // runCatching turns every throw, including the error() calls below, into a failure whose
    // message is shown.
    runCatching {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("تعذر قراءة الملف.")
        // A blank display name becomes Imported, which matches neither extension and so ends in
        // the unsupported-format error.
        val fileName = displayName(context, uri).ifBlank { "Imported" }
        // Before any snapshot exists, the code is derived from an empty list.
        val code = graph.nativeSyncRepository.nextSpreadsheetWorkbookCode(snapshotState.value?.spreadsheetWorkbooks.orEmpty())
        val workbook = when {
            // The suffix check ignores case, and the title drops exactly the suffix length, so
            // Report.XLSX gives the title Report.
            fileName.endsWith(".xlsx", ignoreCase = true) -> {
                SpreadsheetFileCodec.fromXlsx(
                    workbookNo = code,
                    name = fileName.dropLast(".xlsx".length),
                    bytes = bytes,
                )
            }
            fileName.endsWith(".csv", ignoreCase = true) -> {
                SpreadsheetFileCodec.fromCsv(
                    workbookNo = code,
                    name = fileName.dropLast(".csv".length),
                    text = bytes.toString(Charsets.UTF_8),
                )
            }
            else -> error("الصيغة المدعومة للاستيراد هي XLSX أو CSV.")
        }
        // The snapshot that this save returns becomes the success value stored below.
        graph.nativeSyncRepository.saveSpreadsheetWorkbook(tenant, workbook)
    }.onSuccess {
        snapshotState.value = it
        // On success the earlier error is cleared, and the view switches to Home with the Recent
        // filter.
        errorState.value = null
        sectionState.value = SheetsSection.Home
        filterState.value = HomeFilter.Recent
    }.onFailure {
        errorState.value = it.message
    }
}
