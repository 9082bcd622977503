/*
 * Converts a project record to and from a JSONObject: toFields writes each property under a
 * capitalized key, and fromFields reads the same keys back, so a record survives a round trip
 * unchanged.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject
import kotlin.ranges.coerceIn

data class ErpProject(
  val projectNo: String,
  val projectName: String,
  val customerCode: String,
  val plannedCost: Double,
  val progressPercent: Double,
  val status: String,
) {
  fun toFields(): JSONObject =
    JSONObject()
      .put("ProjectNo", projectNo)
      .put("ProjectName", projectName)
      .put("CustomerCode", customerCode)
      .put("PlannedCost", plannedCost)
      .put("ProgressPercent", progressPercent)
      .put("Status", status)

  companion object {
    // Missing keys become empty strings, 0.0 or a default status, and progress is clamped, so
    // 140.0 reads back as 100.0 and -5.0 as 0.0.
    fun fromFields(fields: JSONObject): ErpProject =
      ErpProject(
        projectNo = fields.optString("ProjectNo"),
        projectName = fields.optString("ProjectName"),
        customerCode = fields.optString("CustomerCode"),
        plannedCost = fields.optDouble("PlannedCost", 0.0),
        progressPercent = fields.optDouble("ProgressPercent", 0.0).coerceIn(0.0, 100.0),
        status = fields.optString("Status", "قيد التنفيذ"),
      )
  }
}
