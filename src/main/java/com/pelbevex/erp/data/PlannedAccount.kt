/*
 * Pairs a pack account with its status against the existing chart of accounts; the matched chart
 * account, the existing name and the parent name are optional.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.ChartAccount

// ─── التطبيق ──────────────────────────────────────────────────────────────────

/** حساب مُخطَّط لإنشائه مع حالته مقابل شجرة الحسابات القائمة. */
data class PlannedAccount(
    val pack: PackAccount,
    val status: Status,
    val account: ChartAccount? = null,
    val existing: String = "",
    val parentName: String = "",
) {
    enum class Status { NEW, EXISTS, NO_PARENT }
}
