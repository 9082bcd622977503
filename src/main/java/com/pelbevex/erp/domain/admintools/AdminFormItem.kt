/*
 * Defines the closed set of elements an admin-tools form can show, each carrying labels, setting
 * keys or current values. Editable kinds such as Table, Counter and Choice also hold functions
 * that turn the user's input into a map of setting keys to values. The interface is sealed, so a
 * `when` over it can cover every kind exhaustively.
 */
package com.pelbevex.erp.domain.admintools

/**
 * عناصر نموذج أدوات الإدارة.
 * - Note: معلومة فقط
 */
sealed interface AdminFormItem {
    /**
     * Field does not implement AdminFormItem, so it can only appear inside a Fields group.
     */
    data class Field(val label: String, val key: String, val hint: String = "")
    data class Fields(val fields: List<Field>) : AdminFormItem
    /** مفتاح إعداد نعم/لا */
    data class Switch(val label: String, val key: String, val on: String = "نعم", val off: String = "لا") : AdminFormItem
    data class Calculate(val buttons: List<Pair<String, String>>) : AdminFormItem
    data class Note(val text: String) : AdminFormItem
    /** جدول عمود أوّل ثابت (label) + أعمدة قابلة للتعديل؛
     *  setRows يحوّل الصفوف إلى مفاتيح الإعدادات وقيمها */
    data class Table(
        val title: String,
        val columns: List<AdmColumn>,
        val rows: List<List<String>>,         // [row][editableCol]
        val label: (Int) -> String,
        val setRows: (List<List<String>>) -> Map<String, String>,
        // إضافة صفوف: addRow يولّد صفاً جديداً،
        // addLabel يُعرَض في زرّه
        val addRow: (() -> List<String>)? = null,
        val addLabel: String = "إضافة صف",
        // الحد الأدنى للصفوف
        val minRows: Int = 1,
        val maxRows: Int = 60,           // الحد الأعلى للصفوف
        // ملاحظة اختيارية للجدول
        val note: String? = null
    ) : AdminFormItem
    data class StepsSwitch(val label: String) : AdminFormItem
    /**
     * The min and max bounds are not enforced here. Because apply is a function value, data-class
     * equality compares it by identity, so two otherwise equal Counters differ unless they share
     * the same lambda.
     */
    data class Counter(
        val label: String,
        val value: Int,
        val min: Int, val max: Int,
        val apply: (Int) -> Map<String, String>
    ) : AdminFormItem
    /**
     * Both selected and apply's argument are Ints rather than option strings, so they refer to
     * positions in options.
     */
    data class Choice(
        val label: String,
        val options: List<String>,
        val selected: Int,
        val apply: (Int) -> Map<String, String>
    ) : AdminFormItem
    data class Ahp(val matrix: List<List<String>>) : AdminFormItem  // ن×ن، [i][j]
    /** مصدر التوقع */
    data object ForecastSource : AdminFormItem
    /** خيارات التوقع */
    data object ForecastOptions : AdminFormItem
}
