/*
 * Builds the backup center's state from the server and sends requests to run a backup or to ask
 * for a restore. load makes three GET calls in a row through ApiClient: policy, then backups, then
 * restore requests. Missing policy fields fall back to defaults, and both lists are sorted newest
 * first. The private JSON mappers at the end are shared by load and by the two write methods.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.data.model.BackupCenterState
import com.pelbevex.erp.data.model.ManagedBackupInfo
import com.pelbevex.erp.data.model.ManagedBackupPolicy
import com.pelbevex.erp.data.model.RestoreRequestInfo
import org.json.JSONObject

class BackupRepository(private val api: ApiClient) {
    suspend fun load(): BackupCenterState {
        val policyJson = api.get("/api/v1/backups/policy").body
        val policy = ManagedBackupPolicy(
            enabled = policyJson.optBoolean("automaticEncryptedCloudBackup", false),
            storageProvider = policyJson.optString("storageProvider", "Google Cloud Storage"),
            encryption = policyJson.optString("encryption", "AES-256-GCM-CHUNKED"),
            clientCanDownload = policyJson.optBoolean("clientCanDownloadCloudBackup", false),
            clientCanStartRestore = policyJson.optBoolean("clientCanStartRestore", false),
            restoreRequiresOwnerApproval = policyJson.optBoolean("restoreRequiresOwnerApproval", true),
        )
        val listJson = api.get("/api/v1/backups").body
        // Array entries that are not JSON objects are skipped. The sort compares createdAt as
        // plain text, so it is newest first only while timestamps share a sortable format such as
        // ISO-8601.
        val backups = buildList {
            // A response with no "items" array gives an empty list rather than failing.
            val items = listJson.optJSONArray("items") ?: return@buildList
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                add(item.toBackup())
            }
        }.sortedByDescending { it.createdAt }

        // This endpoint's body is a bare JSON array, which is why getArray is used instead of get.
        val requestsArray = api.getArray("/api/v1/backups/restore-requests").body
        val requests = buildList {
            for (i in 0 until requestsArray.length()) {
                val item = requestsArray.optJSONObject(i) ?: continue
                add(item.toRestoreRequest())
            }
        }.sortedByDescending { it.requestedAt }

        return BackupCenterState(policy = policy, backups = backups, restoreRequests = requests)
    }

    suspend fun createBackup(): ManagedBackupInfo {
        val json = api.post("/api/v1/backups/run", JSONObject()).body
        // A missing "succeeded" flag counts as failure. error throws IllegalStateException with
        // the server's message, or with the fixed text when there is none.
        if (!json.optBoolean("succeeded", false)) {
            error(json.optString("message", "تعذر إنشاء النسخة الاحتياطية"))
        }
        // A success response that carries no "backup" object also throws.
        return json.optJSONObject("backup")?.toBackup()
            ?: error("لم يُرجع الخادم بيانات النسخة")
    }

    suspend fun requestRestore(backupId: String, reason: String?): RestoreRequestInfo {
        // Throws IllegalArgumentException before any network call is made.
        require(backupId.isNotBlank()) { "معرف النسخة مطلوب" }
        // A reason of "  " becomes null and is sent as an explicit JSON null, so the key is always
        // present.
        val cleanReason = reason?.trim()?.takeIf(String::isNotBlank)
        val body = JSONObject()
            .put("backupId", backupId)
            .put("reason", cleanReason ?: JSONObject.NULL)
        return api.post("/api/v1/backups/restore-requests", body).body.toRestoreRequest()
    }

    /**
     * Absent fields map to empty strings, a size of 0 and an approval flag of true.
     */
    private fun JSONObject.toBackup() = ManagedBackupInfo(
        backupId = optString("backupId"),
        companyName = optString("companyName"),
        createdAt = optString("createdAt"),
        encryptedSizeBytes = optLong("encryptedSizeBytes", 0),
        status = optString("status"),
        storageProvider = optString("storageProvider"),
        encryption = optString("encryption"),
        restoreRequiresOwnerApproval = optBoolean("restoreRequiresOwnerApproval", true),
    )

    /**
     * optString turns a JSON null into the text "null", so both that text and blank values become
     * Kotlin null.
     */
    private fun JSONObject.toRestoreRequest() = RestoreRequestInfo(
        requestId = optString("requestId"),
        backupId = optString("backupId"),
        reason = optString("reason").takeIf { it.isNotBlank() && it != "null" },
        status = optString("status"),
        requestedAt = optString("requestedAt"),
        reviewedAt = optString("reviewedAt").takeIf { it.isNotBlank() && it != "null" },
        reviewNotes = optString("reviewNotes").takeIf { it.isNotBlank() && it != "null" },
    )
}
