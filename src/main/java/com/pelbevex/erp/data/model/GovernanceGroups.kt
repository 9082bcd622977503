/*
 * Maps group keys to sort ranks for displaying a country's platforms.
 */
package com.pelbevex.erp.data.model

/**
 * مجموعات المنصات داخل الدولة الواحدة بترتيب العرض.
 * المجموعات غير المعروفة تأتي بعد كل المجموعات المرتّبة.
 */
object GovernanceGroups {
    val order = listOf("services", "labour", "commerce", "tax", "ministries", "authorities")
    /**
     * Example: "tax" ranks 3, and any unknown key ranks 6.
     */
    fun rank(key: String) = order.indexOf(key).let { if (it < 0) order.size else it }
}
