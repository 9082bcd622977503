/*
 * Lists the commercial module's tabs, each with a display title and a flag that marks
 * purchase-side tabs.
 */
package com.pelbevex.erp.feature.commercial

/** Selectable categories inside the commercial module. */
internal enum class CommercialTab(val title: String, val purchases: Boolean) {
    /**
     * The two sales tabs carry false and the four purchasing tabs carry true.
     */
    QUOTATIONS("عروض الأسعار", false),
    SALES_ORDERS("أوامر البيع", false),
    REQUISITIONS("طلبات الشراء", true),
    PURCHASE_ORDERS("أوامر الشراء", true),
    PURCHASE_RETURNS("مردودات المشتريات", true),
    PURCHASE_BUDGETS("موازنة المشتريات", true),
}
