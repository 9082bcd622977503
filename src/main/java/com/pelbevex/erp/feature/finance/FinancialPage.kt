/*
 * Lists the finance pages, each with a lookup key and an Arabic display title.
 */
package com.pelbevex.erp.feature.finance

/**
 * The financial-management pages. [of] maps a key to its page, falling back to [Dashboard].
 */
enum class FinancialPage(val key: String, val title: String) {
    Dashboard("dashboard", "لوحة مؤشرات الإدارة المالية"),
    Vertical("vertical", "التحليل الرأسي"),
    Horizontal("horizontal", "التحليل الأفقي"),
    Ratios("ratios", "تحليل النسب المالية"),
    Comprehensive("comprehensive", "تقرير التحليل المالي الشامل");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Ratios" or "ratio" both fall back to
         * Dashboard.
         */
        fun of(key: String): FinancialPage = entries.find { it.key == key } ?: Dashboard
    }
}
