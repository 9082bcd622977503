/*
 * Holds a fixed catalog of messaging rule types, each built positionally from a key, an Arabic
 * title, an audience of customers or suppliers, a description, a day-field label, three flags and
 * a default message template whose placeholders sit in braces. Callers read the whole list or
 * resolve a single entry by key.
 */
package com.pelbevex.erp.feature.messaging

/**
 * As a singleton object, the catalog is initialized once and shared. Its order matters because the
 * first entry, due_soon, is the fallback when a key is not found.
 */
object RuleTypes {
    /**
     * Keys are searched in list order, so a duplicate key would only ever resolve to its earlier
     * entry. For example, of("thanks") returns the fourth entry, while of("missing") returns
     * due_soon.
     */
    val all = listOf(
        RuleType("due_soon", "تذكير قبل الاستحقاق", "customers", "فواتير العملاء التي يحين موعد سدادها قريبًا", true,
            "قبل الاستحقاق بـ (يوم)", false, false,
            "مرحبًا {الاسم}،\nنذكّركم بأن الفاتورة رقم {الفاتورة} بمبلغ {المتبقي} تستحق في {الاستحقاق}.\nشكرًا لتعاملكم مع {الشركة}."),
        RuleType("overdue", "متابعة المتأخرات", "customers", "فواتير تجاوزت موعدها، تُكرر حتى السداد", true,
            "بعد الاستحقاق بـ (يوم)", true, false,
            "عزيزنا {الاسم}،\nالفاتورة رقم {الفاتورة} متأخرة {الأيام} يومًا، والمتبقي {المتبقي}.\nنرجو السداد في أقرب وقت. {الشركة}"),
        RuleType("new_invoice", "إشعار بفاتورة جديدة", "customers", "ملخص الفاتورة فور إصدارها", false, "", false, false,
            "شكرًا لشرائكم من {الشركة} 🌟\nفاتورة رقم {الفاتورة} بتاريخ {التاريخ}\nالإجمالي: {المبلغ} • المتبقي: {المتبقي}"),
        RuleType("thanks", "شكر بعد الشراء", "customers", "رسالة شكر بعد كل عملية شراء", false, "", false, false,
            "شكرًا {الاسم} على زيارتكم {الشركة}! سعدنا بخدمتكم ونتطلع لرؤيتكم مجددًا."),
        RuleType("inactive", "عملاء انقطعوا", "customers", "عميل منتظم لم يشترِ منذ مدة", true,
            "بلا شراء منذ (يوم)", false, false,
            "اشتقنا لك يا {الاسم}! 👋\nمضى {الأيام} يومًا على آخر زيارة. لدينا جديد ينتظرك في {الشركة}."),
        RuleType("statement", "كشف حساب شهري (عملاء)", "customers", "الرصيد المستحق في يوم محدد من كل شهر", false, "", false, true,
            "مرحبًا {الاسم}،\nرصيد حسابكم لدى {الشركة} حتى {التاريخ}: {الرصيد}.\nللاستفسار: {هاتف_الشركة}"),
        RuleType("supplier_due", "إشعار الموردين بموعد الدفع", "suppliers", "فواتير الموردين التي تستحق قريبًا", true,
            "قبل الاستحقاق بـ (يوم)", false, false,
            "السادة {الاسم}،\nنفيدكم بأن فاتورتكم رقم {الفاتورة} بمبلغ {المتبقي} مجدولة للدفع في {الاستحقاق}.\n{الشركة}"),
        RuleType("supplier_statement", "مطابقة رصيد شهرية (موردون)", "suppliers", "طلب مطابقة الرصيد مع المورد شهريًا", false, "", false, true,
            "السادة {الاسم}،\nرصيدكم لدينا حتى {التاريخ}: {الرصيد}. نرجو المطابقة والإفادة.\n{الشركة}")
    )

    // Unknown keys fall back to the first rule type.
    fun of(key: String) = all.firstOrNull { it.key == key } ?: all.first()
}
