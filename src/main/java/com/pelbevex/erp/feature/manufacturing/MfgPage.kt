/*
 * Lists the manufacturing pages, each with a lookup key and an Arabic title; fromKey maps a stored
 * key back to its page.
 */
package com.pelbevex.erp.feature.manufacturing

enum class MfgPage(val key: String, val title: String) {
    Dashboard("Dashboard", "لوحة التصنيع"),
    Bom("Bom", "قائمة المواد BOM"),
    Orders("Orders", "أوامر التصنيع"),
    Costs("Costs", "عناصر التكلفة"),
    Reports("Reports", "التقارير والتحليلات");

    companion object {
        /**
         * Keys match ignoring case, so "bom" gives Bom; any unmatched key falls back to Dashboard.
         */
        fun fromKey(key: String): MfgPage =
            entries.firstOrNull { it.key.equals(key, true) } ?: Dashboard
    }
}
