/*
 * Parses the server's source-build package JSON into an immutable holder. Every field is read
 * through org.json opt accessors, so missing keys never throw.
 */
package com.pelbevex.erp.feature.apps

import org.json.JSONObject

/** A store source-build package, parsed from the server's package JSON. */
internal class StoreAppPackage(
    val status: String,
    val message: String,
    val appName: String,
    val applicationId: String,
    val versionName: String,
    val versionCode: Int,
    val sizeBytes: Long,
    val builderAvailable: Boolean,
    val stale: Boolean,
    val downloadPath: String,
    /** AAB distribution path; empty when not provided. */
    val bundlePath: String = "",
    val bundleSizeBytes: Long = 0L,
    /**
     * SHA-256 of the server-built APK's signing certificate, in the same hex
     * form [Signing.digest] computes; empty when not provided.
     */
    val certificateSha256: String = "",
) {
    companion object {
        /**
         * A missing status becomes "none". Other absent strings become empty, numbers become zero
         * and booleans become false, which matches the empty defaults. For example,
         * {"status":"ready"} gives versionCode 0, sizeBytes 0 and an empty downloadPath.
         */
        fun of(j: JSONObject) = StoreAppPackage(
            status = j.optString("status", "none"),
            message = j.optString("message"),
            appName = j.optString("appName"),
            applicationId = j.optString("applicationId"),
            versionName = j.optString("versionName"),
            versionCode = j.optInt("versionCode"),
            sizeBytes = j.optLong("sizeBytes"),
            builderAvailable = j.optBoolean("builderAvailable"),
            stale = j.optBoolean("stale"),
            downloadPath = j.optString("downloadPath"),
            bundlePath = j.optString("bundlePath"),
            bundleSizeBytes = j.optLong("bundleSizeBytes"),
            certificateSha256 = j.optString("certificateSha256"),
        )
    }
}
