/*
 * Zoom levels pairing a label with a dayWidth that falls from Day to Month.
 */
package com.pelbevex.erp.feature.projects

/** مستوى تكبير الجدول الزمني للمشروع. */
enum class GanttZoom(val title: String, val dayWidth: Float) {
    Day("يوم", 34f),
    Week("أسبوع", 12f),
    Month("شهر", 4f),
}
