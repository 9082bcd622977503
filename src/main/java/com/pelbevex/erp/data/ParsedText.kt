package com.pelbevex.erp.data

// ─── تحليل رسالة/نص لاستخراج الطلبات ─────────────────────────────────────────

/** نتيجة تحليل رسالة خام: الطلبات، والأسطر المتجاهلة، وقائمة المرسلين المكتشفين. */
data class ParsedText(
    val items: List<RequestItem>,
    val skipped: List<SkippedLine>,
    val senders: List<String>,
)
