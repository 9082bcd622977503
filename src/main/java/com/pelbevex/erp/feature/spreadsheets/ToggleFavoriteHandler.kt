/*
 * Wraps toggleFavorite in a callback that takes a workbook. The preferences, tenant and
 * favorite-id state are bound in advance.
 */
package com.pelbevex.erp.feature.spreadsheets

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.SpreadsheetWorkbook

internal fun toggleFavoriteHandler(
    prefs: SharedPreferences,
    tenant: String,
    favoriteIdsState: MutableState<Set<String>>,
): (SpreadsheetWorkbook) -> Unit = { workbook ->
    toggleFavorite(prefs, tenant, favoriteIdsState, workbook)
}
