/*
 * Sends a cancel request to the courses API for the pending order on a course detail.
 */
package com.pelbevex.erp.feature.courses

import android.net.Uri
import org.json.JSONObject

internal class CancelPendingOrder(
    private val api: CoursesApi,
    private val detail: CourseDetail,
) {
    // The cancel response is not used; the action always yields null.
    suspend fun invoke(): JSONObject? {
        // Throws if the detail has no pending order; the id is URI-encoded so it stays one path
        // segment.
        api.post("/orders/${Uri.encode(detail.pending!!.id)}/cancel")
        return null
    }
}
