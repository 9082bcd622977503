/*
 * Imports products from a spreadsheet picked by URI. It reads the whole file, takes the tenant's
 * current products from a repository snapshot and passes both to the codec's import.
 */
package com.pelbevex.erp.feature.products

import android.content.Context
import android.net.Uri
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ProductSpreadsheetCodec
import com.pelbevex.erp.data.ProductSpreadsheetImportResult

internal suspend fun importSpreadsheet(context: Context, uri: Uri, graph: AppGraph, tenant: String): Result<ProductSpreadsheetImportResult> =
    runCatching {
        // A null stream is turned into an error inside runCatching, so it returns as a failed
        // Result.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("تعذر قراءة ملف Excel.")
        val existing = graph.nativeSyncRepository.snapshot(tenant, false).products
        ProductSpreadsheetCodec.importBytes(bytes, existing)
    }
