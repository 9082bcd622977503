/*
 * Disposal result that resets the page report builder, so a removed page stops supplying reports.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.DisposableEffectResult

/** يُصفّر دالة بناء التقرير في المرسى عند التخلّص من الصفحة. */
class ShareablePageDisposable(private val sink: PageReport) : DisposableEffectResult {
    override fun dispose() {
        sink.build = null
    }
}
