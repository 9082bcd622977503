/*
 * Enumerates the store module's sub-pages, each pairing a key with an Arabic display title.
 * fromKey maps a key back to its page.
 */
package com.pelbevex.erp.feature.store

/** Sub-pages of the store module. */
enum class StorePage(val key: String, val title: String) {
    Dashboard("Dashboard", "لوحة المتجر"),
    Orders("Orders", "طلبات المتجر"),
    Customers("Customers", "عملاء المتجر"),
    Coupons("Coupons", "الكوبونات"),
    Deals("Deals", "عروض البرق"),
    Messages("Messages", "رسائل للمستخدمين"),
    Reviews("Reviews", "المراجعات"),
    Questions("Questions", "الأسئلة والأجوبة"),
    Returns("Returns", "طلبات الإرجاع");

    companion object {
        /**
         * Matching ignores case, so "orders" gives Orders. An unknown or empty key falls back to
         * Dashboard instead of failing.
         */
        fun fromKey(key: String): StorePage =
            entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: Dashboard
    }
}
