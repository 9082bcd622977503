/*
 * Defines the operations a cost center can be linked to. Each constant pairs a display title with
 * a list of labels, and a constant may have one label or several.
 */
package com.pelbevex.erp.data

/**
 * العمليات التي يمكن ربط مركز التكلفة بها.
 */
enum class CostOperation(val title: String, val labels: List<String>) {
    SALES("المبيعات والفواتير", listOf("المبيعات", "مبيعات")),
    POS("نقاط البيع", listOf("نقاط البيع", "مرتجعات POS")),
    PURCHASES("المشتريات", listOf("المشتريات", "مشتريات")),
    INVENTORY("المخزون والجرد", listOf("المخزون", "الجرد", "التالف", "تحويل")),
    TREASURY("السندات والخزينة", listOf("الخزينة", "السندات")),
    PAYROLL("الرواتب", listOf("الرواتب", "رواتب")),
    SHIFTS("ورديات الكاشير", listOf("الوردية", "ورديات")),
    GENERAL("القيود اليدوية وغيرها", listOf("عام"))
}
