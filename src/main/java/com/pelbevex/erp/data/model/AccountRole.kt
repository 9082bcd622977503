/*
 * Fixes the set of accounting roles, each with a display title, a default account code and name,
 * and a short hint. AccountRef.fromJson reads code and accountName from a role whenever the stored
 * settings leave them blank, so these defaults decide which account a role posts to until the
 * settings say otherwise.
 */
package com.pelbevex.erp.data.model

/**
 * الأدوار المحاسبية التي يُوصَّل كل منها بحساب من شجرة حسابات الشركة.
 *
 * [code] رمز الحساب الافتراضي للدور.
 */
enum class AccountRole(
    val title: String,
    val code: String,
    val accountName: String,
    val hint: String,
) {
    /**
     * Entries keep their declaration order, which is the order values() and ordinal give, so
     * moving an entry changes that order.
     */
    INVENTORY("المخزون", "110301", "مخزون البضاعة",
        "قيمة البضاعة الموجودة."),
    COGS("تكلفة المبيعات", "510101", "تكلفة البضاعة المباعة",
        "تكلفة ما بيع."),
    SALES("المبيعات", "410101", "مبيعات البضاعة",
        "إيراد البيع."),
    SALES_RETURNS("مردودات المبيعات", "410103", "مردودات المبيعات",
        "ما أعاده العملاء."),
    PURCHASES("المشتريات (الجرد الدوري)", "510104", "المشتريات",
        "يُستخدم فقط في التقييم اليدوي."),
    /**
     * As its hint says, this account sits between the receipt note and the supplier invoice and
     * holds goods received but not yet billed.
     */
    RECEIVED_NOT_BILLED("مستلم غير مفوتر", "210102", "بضاعة مستلمة لم تصل فاتورتها",
        "وسيط بين إذن الاستلام وفاتورة المورد."),
    PRICE_DIFFERENCE("فروقات أسعار الشراء", "510102", "فروقات أسعار الشراء",
        "الفرق بين سعر الفاتورة والتكلفة القياسية أو سعر الاستلام."),
    ADJUSTMENTS("تسويات المخزون والجرد", "520101", "فروقات الجرد والتسويات",
        "زيادة وعجز الجرد والتسويات."),
    SCRAP("التالف والهالك", "520102", "التالف والهالك",
        "التالف والمنتهي والفقد أثناء النقل."),
    CASH("الصندوق", "110102", "صندوق المبيعات (الكاشير)",
        "مبيعات ومدفوعات نقدية."),
    BANK("البنك / الشبكة", "110104", "مدى والبطاقات (الشبكة)",
        "مبيعات الشبكة والتحويل."),
    RECEIVABLE("العملاء", "110201", "العملاء",
        "المبيعات الآجلة."),
    PAYABLE("الموردون", "210101", "الموردون",
        "المشتريات الآجلة."),
    VAT_OUT("ضريبة المخرجات", "210201", "ضريبة القيمة المضافة - مخرجات",
        "ضريبة المبيعات."),
    VAT_IN("ضريبة المدخلات", "110401", "ضريبة القيمة المضافة - مدخلات",
        "ضريبة المشتريات."),
    /**
     * CASH_SHORT and CASH_OVER take the shortage or surplus found when a shift closes, and
     * MAIN_SAFE receives the shift's cash at that close.
     */
    CASH_SHORT("عجز الصندوق", "520103", "عجز الصندوق",
        "نقص النقد عند إغلاق الوردية."),
    CASH_OVER("زيادة الصندوق", "420102", "زيادة الصندوق",
        "زيادة النقد عند إغلاق الوردية."),
    MAIN_SAFE("الخزينة الرئيسية", "110101", "الخزينة الرئيسية",
        "يُودَع فيها نقد الوردية عند الإغلاق."),
}
