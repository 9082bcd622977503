package com.pelbevex.erp.data.decision

/**
 * حكم مختصر بلغة المدير: عنوان الحكم مع أسبابه.
 */
data class DecisionVerdict(
    val headline: String,
    val reasons: List<String>,
)
