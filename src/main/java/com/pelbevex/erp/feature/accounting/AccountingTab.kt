/*
 * Lists the accounting screens in a fixed order, and each constant carries the Arabic heading
 * shown for it.
 */
package com.pelbevex.erp.feature.accounting

/** صفحات المحاسبة مع عنوان كل منها. */
enum class AccountingTab(val title: String) {
    /**
     * Declaration order sets each constant's ordinal and entries order, so reordering shifts any
     * ordinal-based index.
     */
    Chart("دليل الحسابات"), Receipt("سند القبض"), Payment("سند الصرف"),
    Journals("القيود"), Vouchers("السندات"), Ledger("دفتر الأستاذ العام"),
    Trial("ميزان المراجعة"), Income("قائمة الدخل"), Position("المركز المالي"),
    CashFlow("التدفقات النقدية"), Equity("قائمة التغير في حقوق الملكية"), Notes("الإيضاحات المتممة"),
    Vat("VAT"), CostCenters("مراكز التكلفة"), Analysis("التحليل المالي"),
    Closing("الإقفال"), Currencies("العملات"),
}
