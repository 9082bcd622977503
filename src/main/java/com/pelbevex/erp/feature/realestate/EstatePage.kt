/*
 * Lists the real-estate sub-pages, each with a lookup key and an Arabic title.
 */
package com.pelbevex.erp.feature.realestate

// ── الصفحات الفرعية لوضع العقارات ──
internal enum class EstatePage(val key: String, val title: String) {
    Dashboard("Dashboard", "لوحة هندسة العقارات"),
    Lands("Lands", "إدارة الأراضي"),
    Buildings("Buildings", "إدارة المباني"),
    Units("Units", "الوحدات العقارية"),
    Contracts("Contracts", "عقود البيع والإيجار");

    companion object {
        /**
         * Matches keys case-insensitively, so "units" gives Units. An unknown key falls back to
         * Dashboard.
         */
        fun fromKey(key: String) = entries.firstOrNull { it.key.equals(key, true) } ?: Dashboard
    }
}
