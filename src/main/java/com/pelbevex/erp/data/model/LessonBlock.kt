/*
 * Lesson content is a closed set of block kinds, so a when over LessonBlock can cover every case
 * without an else branch.
 */
package com.pelbevex.erp.data.model

sealed interface LessonBlock {
    data class H(val text: String) : LessonBlock
    data class P(val text: String) : LessonBlock
    data class Note(val text: String) : LessonBlock
    data class Formula(val expr: String, val meaning: String = "") : LessonBlock
    data class Example(val title: String, val lines: List<String>) : LessonBlock
    data class Bullets(val items: List<String>) : LessonBlock
    data class Steps(val items: List<String>) : LessonBlock
    /**
     * Nothing checks that each row has as many cells as the header.
     */
    data class Table(val header: List<String>, val rows: List<List<String>>) : LessonBlock
    data class Uses(val items: List<Pair<String, String>>) : LessonBlock
}
