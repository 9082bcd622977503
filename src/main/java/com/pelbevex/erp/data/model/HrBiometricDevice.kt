/*
 * Converts a biometric device record to and from a flat JSON object whose keys match the property
 * names, so toFields output read back through fromFields gives the same values.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * جهاز بيومتري/بصمة في الموارد البشرية.
 */
data class HrBiometricDevice(
    val deviceNo: String,
    val deviceName: String,
    val branch: String,
    val host: String,
    val port: Int,
    val protocol: String,
    val status: String,
    val lastSyncAt: String,
    val notes: String,
) {
    fun toFields(): org.json.JSONObject = org.json.JSONObject()
        .put("deviceNo", deviceNo)
        .put("deviceName", deviceName)
        .put("branch", branch)
        .put("host", host)
        .put("port", port)
        .put("protocol", protocol)
        .put("status", status)
        .put("lastSyncAt", lastSyncAt)
        .put("notes", notes)

    companion object {
        // Missing keys fall back to defaults: text fields to an empty string, port to 4370, and
        // protocol and status to fixed Arabic placeholder texts; a port that cannot be read as a
        // number also yields 4370.
        fun fromFields(j: org.json.JSONObject): HrBiometricDevice = HrBiometricDevice(
            deviceNo = j.optString("deviceNo"),
            deviceName = j.optString("deviceName"),
            branch = j.optString("branch"),
            host = j.optString("host"),
            port = j.optInt("port", 4370),
            protocol = j.optString("protocol", "غير محدد"),
            status = j.optString("status", "غير متصل"),
            lastSyncAt = j.optString("lastSyncAt"),
            notes = j.optString("notes"),
        )
    }
}
