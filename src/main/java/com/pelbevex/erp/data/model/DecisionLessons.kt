/*
 * Builds a DecisionLesson by running the body on a fresh LessonBuilder and taking the blocks it
 * collected.
 */
package com.pelbevex.erp.data.model

/* ─────────────────────────  بنّاء الدروس (DSL)  ───────────────────────── */

fun lesson(
    key: String, title: String, group: String, summary: String,
    tool: String? = null, body: LessonBuilder.() -> Unit,
): DecisionLesson {
    val lb = LessonBuilder(); lb.body()
    return DecisionLesson(key, title, group, summary, tool, lb.blocks)
}
