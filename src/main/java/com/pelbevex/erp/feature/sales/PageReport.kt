/*
 * Keeps the current page's report builder in Compose state, so readers recompose whenever a page
 * sets or clears it.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.pelbevex.erp.core.report.PelbevexReport

/**
 * مرسى قابل للملاحظة لمشاركة تقرير الصفحة الحالية.
 * يبدأ `null` ويحمل دالة بناء التقرير ما دامت الصفحة معروضة.
 */
class PageReport {
    var build: (() -> PelbevexReport)? by mutableStateOf(null)
}
