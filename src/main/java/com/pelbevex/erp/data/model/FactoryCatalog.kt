/*
 * Holds fixed option lists for the factory modules, each a list of key and title pairs where both
 * halves are the same string, so stored keys and shown labels always match.
 */
package com.pelbevex.erp.data.model

/** الكتالوجات الثابتة لموديولات المصنع (المفتاح والعنوان متطابقان). */
object FactoryCatalog {
    /**
     * Pairs every given value with itself in argument order, so an empty call gives an empty list
     * and a repeated value gives repeated pairs.
     */
    private fun same(vararg v: String) = v.map { it to it }
    val productKinds = same("منتج نهائي", "نصف مصنع", "مادة خام", "تغليف")
    val docStates = same("مسودة", "معتمد")
    /**
     * The order of the list is the order the options appear in, but nothing here limits which
     * state may follow which.
     */
    val orderStates = same("مسودة", "مخطط", "جاهز", "قيد التصنيع", "متوقف", "مكتمل", "ملغي")
    val workStates = same("جاهز", "قيد التشغيل", "متوقف", "مكتمل")
    val priorities = same("عاجلة", "مرتفعة", "عادية", "منخفضة")
    val decisions = same("قيد الفحص", "قبول", "رفض")
    val lotStates = same("متاح", "محجوز", "مرفوض", "مستدعى", "مستهلك")
    val maintenanceKinds = same("وقائية", "تصحيحية", "طارئة", "تنبؤية")
    val maintenanceStates = same("مخطط", "قيد التنفيذ", "مكتمل")
    val scrapKinds = same("هدر طبيعي", "هدر غير طبيعي", "تالف آلة", "تالف مواد", "خطأ تشغيل")
    val reworkStates = same("مسودة", "قيد التنفيذ", "مكتمل")
    val costKinds = same("مواد مباشرة", "عمالة مباشرة", "تشغيل الآلات", "طاقة", "صيانة", "مصاريف صناعية غير مباشرة")
    val periodKinds = same("يومي", "أسبوعي", "شهري")
    val dispositions = same("مخزون", "بيع", "إعادة تدوير", "إتلاف")
    val meterUnits = same("ساعة", "دورة", "كم")
    val machineStates = same("يعمل", "متوقف", "تحت الصيانة", "خارج الخدمة")
    val subcontractStates = same("مرسل", "مستلم جزئيًا", "مستلم")
}
