/*
 * Optionally adds an activity's planned chart accounts for a tenant and reports the outcome. It
 * plans against a snapshot of existing accounts, saves only NEW entries, then summarizes the
 * counts.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.AppGraph
import kotlin.coroutines.cancellation.CancellationException

/**
 * يُدرج حسابات باقة النشاط في الدليل (إن طُلب) ويُرجع نصّ النتيجة —
 * «أُضيف N حسابًا / N موجودة / N لم تُضف».
 */
suspend fun accountsSummary(
    addAccounts: Boolean,
    graph: AppGraph,
    tenant: String,
    activity: BusinessActivity,
): String {
    if (!addAccounts) return "دون تغيير"
    val accounts = graph.nativeSyncRepository.snapshot(tenant, false).chartOfAccounts
    val planned = ActivityChartPacks.plan(activity.key, accounts)
    if (planned.isEmpty()) return "لا حسابات خاصة بهذا النشاط"
    var added = 0
    var failed = 0
    // Failures are caught per account, so one failed save never stops the rest; a NEW entry
    // without an account is skipped and not counted.
    planned.filter { it.status == PlannedAccount.Status.NEW }.forEach { p ->
        val result = runCatching { graph.nativeSyncRepository.saveChartAccount(tenant, p.account ?: return@forEach) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        if (result.isSuccess) added++ else if (result.isFailure) failed++
    }
    val exists = planned.count { it.status == PlannedAccount.Status.EXISTS }
    val noParent = planned.count { it.status == PlannedAccount.Status.NO_PARENT }
    // Zero counts are dropped, so 2 added with nothing else yields just that phrase.
    return listOfNotNull(
        "أُضيف $added حسابًا".takeIf { added > 0 },
        "$exists موجودة من قبل".takeIf { exists > 0 },
        "$noParent لم تُضف (لا مجموعة مناسبة)".takeIf { noParent > 0 },
        "$failed تعذر حفظها".takeIf { failed > 0 },
    ).joinToString(" • ").ifBlank { "لا تغيير" }
}
