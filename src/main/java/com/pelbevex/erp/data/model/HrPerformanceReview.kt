/*
 * Holds one performance review and maps it to and from a flat JSON object whose keys match the
 * property names.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject
import kotlin.ranges.coerceIn

data class HrPerformanceReview(
    val reviewNo: String,
    val employeeNo: String,
    val employeeName: String,
    val period: String,
    val score: Double,
    val managerRating: String,
    val kpiSummary: String,
    val developmentPlan: String,
    val status: String,
) {
    /**
     * Clamps score to 0..100 on write, so 120.0 is stored as 100.0 and -5.0 as 0.0, while the
     * instance keeps its own value.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("reviewNo", reviewNo)
        .put("employeeNo", employeeNo)
        .put("employeeName", employeeName)
        .put("period", period)
        .put("score", if (score.isNaN()) null else score.coerceIn(0.0, 100.0))
        .put("managerRating", managerRating)
        .put("kpiSummary", kpiSummary)
        .put("developmentPlan", developmentPlan)
        .put("status", status)

    companion object {
        // Absent string keys read as empty strings and an absent status as a fixed default; an
        // absent score reads as NaN, which coerceIn leaves as NaN.
        fun fromFields(j: JSONObject): HrPerformanceReview = HrPerformanceReview(
            reviewNo = j.optString("reviewNo"),
            employeeNo = j.optString("employeeNo"),
            employeeName = j.optString("employeeName"),
            period = j.optString("period"),
            score = j.optDouble("score").coerceIn(0.0, 100.0),
            managerRating = j.optString("managerRating"),
            kpiSummary = j.optString("kpiSummary"),
            developmentPlan = j.optString("developmentPlan"),
            status = j.optString("status", "\u0645\u0633\u0648\u062f\u0629"),
        )
    }
}
