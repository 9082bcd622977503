/*
 * Lists the supply tabs, each with the Arabic title shown for it.
 */
package com.pelbevex.erp.feature.supply

internal enum class SupplyTab(val title: String) {
    Units("الوحدات"),
    Receipts("إذن إضافة"),
    Issues("إذن صرف"),
    Transfers("التحويل المخزني"),
    Link("إعدادات المخزون"),
    Planning("تخطيط الشراء"),
    /**
     * Has the same title as Link, so a title cannot identify one tab on its own.
     */
    AccountingSettings("إعدادات المخزون"),
    Shifts("ورديات الكاشير"),
    Categories("تصنيفات الأصناف"),
    StoreCategories("الفئات والاقسام"),
    Warehouses("المستودعات"),
    Counts("الجرد"),
    Barcodes("الباركود"),
}
