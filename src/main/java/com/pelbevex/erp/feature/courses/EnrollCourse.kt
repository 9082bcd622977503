/*
 * Sends an enroll request for a course id, encoded into the request path.
 */
package com.pelbevex.erp.feature.courses

import android.net.Uri

internal class EnrollCourse(private val api: CoursesApi, private val id: String) {
    suspend fun invoke() = api.post("/${Uri.encode(id)}/enroll")
}
