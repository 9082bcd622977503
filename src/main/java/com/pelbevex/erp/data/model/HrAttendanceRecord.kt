/*
 * Holds one attendance entry as plain strings and maps it to and from a JSONObject. Both
 * directions use the same keys, so reading back toFields output gives an equal record.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class HrAttendanceRecord(
  val attendanceNo: String,
  val employeeNo: String,
  val employeeName: String,
  val attendanceDate: String,
  val checkIn: String,
  val checkOut: String,
  val source: String,
  val deviceNo: String,
  val status: String,
  val notes: String
) {
  /**
   * Each key here must match the one read in fromFields, or that field comes back empty after a
   * round trip.
   */
  fun toFields(): JSONObject = JSONObject()
    .put("attendanceNo", attendanceNo)
    .put("employeeNo", employeeNo)
    .put("employeeName", employeeName)
    .put("attendanceDate", attendanceDate)
    .put("checkIn", checkIn)
    .put("checkOut", checkOut)
    .put("source", source)
    .put("deviceNo", deviceNo)
    .put("status", status)
    .put("notes", notes)

  companion object {
    // Missing keys become empty strings, except that source defaults to يدوي and status to حاضر. A
    // defaulted status lacks غائب, so such records count toward attendanceToday.
    fun fromFields(j: JSONObject): HrAttendanceRecord = HrAttendanceRecord(
      j.optString("attendanceNo"),
      j.optString("employeeNo"),
      j.optString("employeeName"),
      j.optString("attendanceDate"),
      j.optString("checkIn"),
      j.optString("checkOut"),
      j.optString("source", "يدوي"),
      j.optString("deviceNo"),
      j.optString("status", "حاضر"),
      j.optString("notes")
    )
  }
}
