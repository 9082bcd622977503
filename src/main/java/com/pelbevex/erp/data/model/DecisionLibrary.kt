/*
 * Gathers every lesson into one ordered catalogue and finds the first match by key or by linked
 * tool, where "Assign" falls back to the TransportTheory lesson.
 */
package com.pelbevex.erp.data.model

object DecisionLibrary {
    /** مجموعات الدروس بالترتيب. */
    val groups: List<String> = listOf("الأساس", "نظرية القرار", "متعدد المعايير", "البرمجة الرياضية", "العمليات والمشاريع", "المخاطر والتنبؤ", "الإدارة والتطبيق")

    val lessons: List<DecisionLesson> by lazy {
        // Earlier sources win lookups when keys or tools repeat.
        DecisionTheoryLessons.all + DecisionMethodsLessons.all + DecisionPracticeLessons.all
    }

    fun of(key: String): DecisionLesson? = lessons.firstOrNull { it.key == key }

    /** الدرس المرتبط بالأداة (إن وُجد). */
    fun forTool(tool: String): DecisionLesson? =
        lessons.firstOrNull { it.tool == tool }
            ?: if (tool == "Assign") of("TransportTheory") else null   // أداة Assign تعود إلى درس النقل
}
