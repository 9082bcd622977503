/*
 * Collects lesson content as an ordered list in which each call appends one LessonBlock, so blocks
 * appear in call order.
 */
package com.pelbevex.erp.data.model

/** DSL builder: emits LessonBlock list */
class LessonBuilder {
    /**
     * Callers read the finished list here, and nothing in this class clears it.
     */
    val blocks = mutableListOf<LessonBlock>()
    fun h(t: String) { blocks += LessonBlock.H(t) }
    fun p(t: String) { blocks += LessonBlock.P(t) }
    fun bullets(vararg t: String) { blocks += LessonBlock.Bullets(t.toList()) }
    fun steps(vararg t: String) { blocks += LessonBlock.Steps(t.toList()) }
    fun f(expr: String, meaning: String = "") { blocks += LessonBlock.Formula(expr, meaning) }
    /**
     * Each vararg list becomes one row, and row widths are not checked against the header.
     */
    fun table(header: List<String>, vararg rows: List<String>) { blocks += LessonBlock.Table(header, rows.toList()) }
    fun example(title: String, vararg lines: String) { blocks += LessonBlock.Example(title, lines.toList()) }
    fun note(t: String) { blocks += LessonBlock.Note(t) }
    fun uses(vararg items: Pair<String, String>) { blocks += LessonBlock.Uses(items.toList()) }
}
