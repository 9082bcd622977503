/*
 * Converts a project task to and from a JSONObject and works out from its due date and status
 * whether the task is overdue; the due date is kept as a raw string and parsed each time isOverdue
 * is read.
 */
package com.pelbevex.erp.data.model

import java.time.Instant
import kotlin.ranges.coerceIn
import org.json.JSONObject

data class ErpProjectTask(
  val taskNo: String,
  val projectNo: String,
  val taskName: String,
  val assignedTo: String,
  val dueDate: String,
  val progressPercent: Double,
  val status: String,
) {
  fun toFields(): JSONObject =
    JSONObject()
      .put("TaskNo", taskNo)
      .put("ProjectNo", projectNo)
      .put("TaskName", taskName)
      .put("AssignedTo", assignedTo)
      .put("DueDate", dueDate)
      .put("ProgressPercent", progressPercent)
      .put("Status", status)

  // An unparsable due date never counts as overdue.
  val isOverdue: Boolean
    get() = runCatching {
      // Instant.parse accepts only ISO-8601 instants with a zone offset such as a trailing Z, so a
      // date-only value throws and is treated as not overdue; a status containing the completed
      // marker or equal to "completed" in any case also rules it out.
      Instant.parse(dueDate).isBefore(Instant.now())
    }.getOrDefault(false) &&
      !status.contains("مكتمل", ignoreCase = true) &&
      !status.equals("completed", ignoreCase = true)

  companion object {
    // Progress is clamped to 0..100, and a missing DueDate becomes an empty string, which
    // isOverdue always reports as false.
    fun fromFields(fields: JSONObject): ErpProjectTask =
      ErpProjectTask(
        taskNo = fields.optString("TaskNo"),
        projectNo = fields.optString("ProjectNo"),
        taskName = fields.optString("TaskName"),
        assignedTo = fields.optString("AssignedTo"),
        dueDate = fields.optString("DueDate"),
        progressPercent = fields.optDouble("ProgressPercent", 0.0).coerceIn(0.0, 100.0),
        status = fields.optString("Status", "قيد التنفيذ"),
      )
  }
}
