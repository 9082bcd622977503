/*
 * Lists background jobs, each with a lookup key, a display title, a required permission name and a
 * navigation route.
 */
package com.pelbevex.erp.data

enum class TaskJob(val key: String, val title: String, val permission: String?, val route: String) {
    Receivables("receivables", "متابعة المستحقات", "CanViewSales", "Sales"),
    Overdue("overdue", "الفواتير المتأخرة", "CanViewSales", "Sales"),
    Payables("payables", "مستحقات الموردين", "CanViewPurchases", "Purchases"),
    Stock("inventory_watch", "مراقبة المخزون", "CanViewInventory", "Inventory"),
    /**
     * Daily and Sync have no permission name.
     */
    Daily("daily_summary", "ملخص اليوم", null, "Dashboard"),
    Weekly("weekly_report", "تقرير الأسبوع", "CanViewSales", "Dashboard"),
    Sync("sync_review", "مراجعة المزامنة", null, "SyncCenter");

    /**
     * Matches on key, not on the enum name (Stock's key is "inventory_watch"), and returns null
     * for an unknown key.
     */
    companion object { fun of(key: String): TaskJob? = entries.firstOrNull { it.key == key } }
}
