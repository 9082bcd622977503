/*
 * One user's review of a course: a numeric rating and comment text.
 */
package com.pelbevex.erp.feature.courses

internal data class CourseReview(val user: String, val rating: Int, val comment: String)
