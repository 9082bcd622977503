/*
 * Calls reloadCourseDetail with a fixed API, course id, and detail and error states. Callers can
 * reload the course by invoking this object instead of passing all four values each time.
 */
package com.pelbevex.erp.feature.courses

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CourseDetailReloader(
    private val api: CoursesApi,
    private val id: String,
    private val detail: MutableState<CourseDetail?>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        reloadCourseDetail(api, id, detail, error)
    }
}
