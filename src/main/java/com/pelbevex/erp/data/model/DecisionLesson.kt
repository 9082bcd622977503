/*
 * Holds one theory lesson as plain data and lazily builds, on first access, one space-joined
 * string of its text for searching.
 */
package com.pelbevex.erp.data.model

/** درس نظري: عنوان + فئة + مقدمة + كتل محتوى. */
data class DecisionLesson(
    val key: String,
    val title: String,
    val group: String,          // أحد مجموعات المكتبة
    val summary: String,        // مقدمة قصيرة
    val tool: String? = null,   // اسم الأداة المرتبطة بالدرس (إن وُجدت)
    val blocks: List<LessonBlock>,
) {
    /** نص قابل للبحث (العنوان والمقدمة + محتوى الكتل). */
    val searchText: String by lazy {
        // Title and summary come first, then each block's text in order; key, group and tool are
        // left out, so with blocks [P("a"), Uses[("x","y")]] the result is "title summary a x y".
        buildList {
            add(title); add(summary)
            blocks.forEach { b ->
                when (b) {
                    is LessonBlock.H -> add(b.text)
                    is LessonBlock.P -> add(b.text)
                    is LessonBlock.Bullets -> addAll(b.items)
                    is LessonBlock.Steps -> addAll(b.items)
                    is LessonBlock.Formula -> { add(b.expr); add(b.meaning) }
                    is LessonBlock.Table -> { addAll(b.header); b.rows.forEach { addAll(it) } }
                    is LessonBlock.Example -> { add(b.title); addAll(b.lines) }
                    is LessonBlock.Note -> add(b.text)
                    is LessonBlock.Uses -> b.items.forEach { add(it.first); add(it.second) }
                }
            }
        }.joinToString(" ")
    }
}
