/*
 * Parses a full course view from JSON into a nested CourseCard plus lists of lessons and reviews
 * and an optional pending order. Card, order and review parsing reuse their own builders, so one
 * call to of builds the whole detail. Opt getters give defaults for absent fields.
 */
package com.pelbevex.erp.feature.courses

import org.json.JSONObject

internal data class CourseDetail(
	val card: CourseCard,
	val subtitle: String,
	val description: String,
	val language: String,
	val outcomes: List<String>,
	val lessons: List<CourseLesson>,
	val canReview: Boolean,
	val pending: CourseOrder?,
	val reviews: List<CourseReview>,
	val myReview: CourseReview?,
	val lastLesson: String,
) {
	companion object {
		/**
		 * A missing card object is swapped for an empty one, so the card still builds with empty
		 * and zero fields. A lastLessonId given as the text null ends up as an empty string.
		 */
		fun of(o: JSONObject) = CourseDetail(
			card = CourseCard.of(o.optJSONObject("card") ?: JSONObject()),
			subtitle = o.optString("subtitle"),
			description = o.optString("description"),
			language = o.optString("language"),
			outcomes = strings(o.optJSONArray("outcomes")),
			lessons = objects(o.optJSONArray("lessons")).map {
				// watchedSeconds is read as a double while durationSeconds is an int. Absent
				// freePreview, playable and completed flags read as false.
				CourseLesson(
					id = it.optString("id"),
					section = it.optString("section"),
					title = it.optString("title"),
					description = it.optString("description"),
					seconds = it.optInt("durationSeconds"),
					preview = it.optBoolean("freePreview"),
					playable = it.optBoolean("playable"),
					watched = it.optDouble("watchedSeconds", 0.0),
					completed = it.optBoolean("completed"),
				)
			},
			canReview = o.optBoolean("canReview"),
			pending = o.optJSONObject("pendingOrder")?.let(CourseOrder::of),
			reviews = objects(o.optJSONArray("reviews")).map(::ofReview),
			myReview = o.optJSONObject("myReview")?.let(::ofReview),
			lastLesson = o.optString("lastLessonId").takeIf { it != "null" }.orEmpty(),
		)

		/**
		 * Used by both the reviews list and myReview, so both read userName, rating and comment
		 * the same way. A missing rating reads as zero.
		 */
		private fun ofReview(r: JSONObject) = CourseReview(
			user = r.optString("userName"),
			rating = r.optInt("rating"),
			comment = r.optString("comment"),
		)
	}
}
