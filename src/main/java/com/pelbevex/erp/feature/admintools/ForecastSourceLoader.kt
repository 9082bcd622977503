/*
 * Loads a tenant's monthly revenue, drops the leading months without movement, and passes the
 * values (to four decimals) with their labels to onLoaded, or reports through onMessage.
 */
package com.pelbevex.erp.feature.admintools

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.domain.admintools.AdminFormat
import kotlin.math.abs

internal suspend fun loadForecastSource(
    loading: MutableState<Boolean>,
    graph: AppGraph,
    tenant: String,
    window: MutableIntState,
    onMessage: (String) -> Unit,
    onLoaded: (values: List<String>, labels: List<String>, kindLabel: String) -> Unit,
) {
    loading.value = true
    runCatching {
        // Uses the snapshot from peekSnapshot when there is one, and builds a fresh snapshot only
        // when it returns null.
        val snap = graph.nativeSyncRepository.peekSnapshot(tenant)
            ?: graph.nativeSyncRepository.snapshot(tenant, false)
        monthlyRevenue(snap, window.intValue)
    }.onSuccess { full ->
        // Skip the leading months that have no movement.
        val firstMoving = full.indexOfFirst { (_, rev) -> abs(rev) > 1e-9 }
        // A negative index means every month is within 1e-9 of zero.
        if (firstMoving < 0) {
            onMessage("لا توجد حركات في هذه الفترة؛ اختر فترة أطول أو مصدرًا آخر.")
            return@onSuccess
        }
        val movingWindow = full.size - firstMoving
        // For example, twelve months whose first movement is at index 9 leave only 3 months, so
        // the load is refused.
        if (movingWindow < 4) {
            onMessage("يلزم أربعة أشهر على الأقل من الحركات للتنبؤ؛ اختر فترة أطول.")
            return@onSuccess
        }
        val slice = full.drop(firstMoving)
        onLoaded(
            slice.map { AdminFormat.decimals(it.second, 4) },
            slice.map { it.first },
            "المبيعات",
        )
    }.onFailure { e ->
        onMessage("تعذرت قراءة البيانات: ${e.message.orEmpty()}")
    }
    // The flag is cleared on every path, because return@onSuccess exits only the lambda.
    loading.value = false
}
