/*
 * Holds one course's summary, built from a JSON object by the companion's of function. Each field
 * is read with org.json's opt getters, so missing keys give defaults instead of throwing.
 */
package com.pelbevex.erp.feature.courses

import org.json.JSONObject

internal data class CourseCard(
	val id: String,
	val title: String,
	val channel: String,
	val category: String,
	val level: String,
	val price: Double,
	val currency: String,
	val lessons: Int,
	val seconds: Int,
	val learners: Int,
	val rating: Double,
	val ratingCount: Int,
	val thumb: String?,
	val enrolled: Boolean,
	val progress: Double,
	val official: Boolean,
) {
	companion object {
		/**
		 * Absent keys give empty strings, zero or false. thumb becomes null when thumbnailVersion
		 * is blank or the text null, so callers only need to check thumb for null.
		 */
		fun of(o: JSONObject) = CourseCard(
			id = o.optString("id"),
			title = o.optString("title"),
			channel = o.optString("channelName"),
			category = o.optString("category"),
			level = o.optString("level"),
			price = o.optDouble("price", 0.0),
			currency = o.optString("currency"),
			lessons = o.optInt("lessonCount"),
			seconds = o.optInt("durationSeconds"),
			learners = o.optInt("learners"),
			rating = o.optDouble("rating", 0.0),
			ratingCount = o.optInt("ratingCount"),
			thumb = o.optString("thumbnailVersion").takeIf { it.isNotBlank() && it != "null" },
			enrolled = o.optBoolean("enrolled"),
			progress = o.optDouble("progressPercent", 0.0),
			official = o.optBoolean("officialChannel"),
		)
	}
}
