package com.pelbevex.erp.data

// ─── إعداد حزم القطاع ────────────────────────────────────────────────────────

/** حساب داخل حزمة قطاع: أين يُوضع في شجرة الحسابات + أسماء مطابقة للتطبيق. */
data class PackAccount(
    val name: String,
    val english: String,
    val slot: ChartSlot,
    val match: List<String>,
    val nature: String? = null,
)
