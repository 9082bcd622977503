/*
 * Maps project tasks to kanban columns, each with a storage key, a display title and a status
 * text.
 */
package com.pelbevex.erp.data.model

enum class PmColumn(val key: String, val title: String, val status: String) {
    Backlog("backlog", "قائمة الانتظار", "مؤجلة"),
    Todo("todo", "لم تبدأ", "لم تبدأ"),
    Doing("doing", "قيد التنفيذ", "قيد التنفيذ"),
    Review("review", "قيد المراجعة", "قيد المراجعة"),
    Done("done", "مكتملة", "مكتملة");

    companion object {
        /** العمود الذي تنتمي إليه مهمة (من حالتها ونسبة إنجازها). */
        fun fromTask(t: ErpProjectTask): PmColumn = when {
            t.progressPercent >= 100 || t.status.contains("مكتمل") -> Done
            t.status.contains("مراجعة") -> Review
            t.status.contains("مؤجل") -> Backlog
            t.status.contains("لم تبدأ") || t.progressPercent <= 0.0 -> Todo
            else -> Doing
        }
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: Todo
    }
}
