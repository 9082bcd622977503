/*
 * Enumerates accounting categories such as cash, inventory, revenue and payables, each paired with
 * its Arabic display title.
 */
package com.pelbevex.erp.data

enum class ChartSlot(val title: String) {
    CASH("النقدية"), RECEIVABLE("الذمم المدينة"), INVENTORY("المخزون"),
    REVENUE("الإيرادات"), SERVICE_REVENUE("إيرادات الخدمات"), COST("تكلفة المبيعات"),
    INV_DIFF("فروقات المخزون"), OPEX("المصروفات التشغيلية"), SELLING("مصروفات البيع"),
    CUR_LIAB("الالتزامات المتداولة"), PAYABLE("الموردون")
}
