/*
 * Holds one course lesson's display data, length in seconds, access flags and watch progress.
 */
package com.pelbevex.erp.feature.courses

internal data class CourseLesson(
    val id: String,
    val section: String,
    val title: String,
    val description: String,
    val seconds: Int,
    val preview: Boolean,
    val playable: Boolean,
    val watched: Double,
    val completed: Boolean,
)
