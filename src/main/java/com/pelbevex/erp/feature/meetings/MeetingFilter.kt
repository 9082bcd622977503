/*
 * Meeting list filter choices, each carrying an Arabic display title.
 */
package com.pelbevex.erp.feature.meetings

private enum class MeetingFilter(val title: String) {
    Upcoming("القادمة"),
    Today("اليوم"),
    Past("السابقة"),
    All("الكل")
}
