/*
 * Keeps an on-device outbox of category image changes per tenant, so artwork can be edited offline
 * and uploaded later. stage writes or deletes the image file under a hashed name and records one
 * pending mutation per category, and flushPending later posts each mutation to the storefront API,
 * either as a base64 data URL or as a remove flag. The pending map is guarded by a mutex and saved
 * to a JSON file after every change. After each change an immutable copy is published to a
 * volatile field, so pendingCount, localArtworkUrl and flushPending read it without taking the
 * lock.
 */
package com.pelbevex.erp.data.sync

import android.content.Context
import android.util.Base64
import com.pelbevex.erp.core.network.ApiClient
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CategoryArtworkRepository(
    context: Context,
    private val api: ApiClient,
) {
    /**
     * pending is counted after the pass, so it includes mutations that failed and any staged while
     * the flush was running.
     */
    data class FlushResult(
        val uploaded: Int,
        val failed: Int,
        val pending: Int,
    )

    /**
     * fileName is blank for removals; mutationId lets flushPending tell whether the entry it sent
     * is still the current one.
     */
    private data class Mutation(
        val tenantId: String,
        val categoryKey: String,
        val mimeType: String,
        val fileName: String,
        val remove: Boolean,
        val mutationId: String,
        val updatedAtMs: Long,
    )

    private val appContext = context.applicationContext
    private val mediaDir = File(appContext.filesDir, "pelbevex-category-artwork").apply { mkdirs() }
    private val stateFile = File(appContext.filesDir, "pelbevex-category-artwork-outbox.json")
    private val gate = Mutex()
    /**
     * Insertion-ordered and changed only while holding gate (or during init), then persisted and
     * republished.
     */
    private val pending = linkedMapOf<String, Mutation>()
    /**
     * Replaced wholesale by publishViewLocked and never mutated in place, so lock-free readers
     * always see a consistent map.
     */
    @Volatile
    private var pendingView: Map<String, Mutation> = emptyMap()

    init {
        loadState()
    }

    fun pendingCount(tenantId: String): Int {
        return pendingView.values.count { it.tenantId == tenantId }
    }

    /**
     * A pending removal hides the image even if a file remains. Otherwise it checks the pending
     * file and then the stable file, and returns "" when neither is a non-empty file.
     */
    fun localArtworkUrl(tenantId: String, categoryKey: String): String {
        if (tenantId.isBlank() || categoryKey.isBlank()) return ""
        val identity = identity(tenantId, categoryKey)
        val mutation = pendingView[identity]
        if (mutation?.remove == true) return ""
        // Staged uploads always use stableFileName, so in practice this path and the committed one
        // below name the same file.
        if (mutation?.fileName?.isNotBlank() == true) {
            val pendingFile = File(mediaDir, mutation.fileName)
            if (pendingFile.isFile && pendingFile.length() > 0L) return pendingFile.absolutePath
        }
        val committedFile = File(mediaDir, stableFileName(tenantId, categoryKey))
        return if (committedFile.isFile && committedFile.length() > 0L) committedFile.absolutePath else ""
    }

    fun localPreviewUrl(tenantId: String, categoryKey: String): String {
        return localArtworkUrl(tenantId, categoryKey)
    }

    suspend fun stage(
        tenantId: String,
        categoryKey: String,
        mimeType: String?,
        bytes: ByteArray?,
    ): String = withContext(Dispatchers.IO) {
        require(tenantId.isNotBlank()) { "TenantId مطلوب لمزامنة صورة القسم/الفئة." }
        require(categoryKey.isNotBlank()) { "هوية القسم/الفئة غير صالحة." }
        // A null bytes means removal, so the size and format checks apply only to uploads; a null
        // mimeType with bytes fails the set check.
        if (bytes != null) {
            require(bytes.isNotEmpty()) { "الصورة المحددة فارغة." }
            require(bytes.size <= MAX_IMAGE_BYTES) { "حجم صورة القسم/الفئة يجب ألا يتجاوز 4 MB." }
            require(mimeType in SUPPORTED_MIME_TYPES) { "صيغة الصورة غير مدعومة. استخدم PNG أو JPG أو WEBP." }
        }
        gate.withLock {
            val identity = identity(tenantId, categoryKey)
            val remove = bytes == null
            val stableFileName = stableFileName(tenantId, categoryKey)
            val fileName = if (remove) "" else stableFileName
            if (bytes != null) {
                val target = File(mediaDir, fileName)
                // Writing to a .tmp first means a crash mid-write leaves only the temp file, which
                // loadState deletes on the next start.
                val temp = File(mediaDir, "$fileName.tmp")
                temp.writeBytes(bytes)
                if (target.exists() && !target.delete()) {
                    throw IllegalStateException("تعذر استبدال نسخة الصورة المحلية.")
                }
                // If rename fails, the contents are copied instead, so target always ends up
                // holding the new bytes.
                if (!temp.renameTo(target)) {
                    target.writeBytes(temp.readBytes())
                    temp.delete()
                }
            } else {
                // Deleting right away makes localArtworkUrl return "" before the removal is
                // uploaded.
                runCatching { File(mediaDir, stableFileName).delete() }
            }
            // A fresh UUID on every call replaces any older unsent mutation for the same category
            // and lets an in-flight flush of the old one detect that it was superseded.
            pending[identity] = Mutation(
                tenantId = tenantId,
                categoryKey = categoryKey,
                mimeType = mimeType.orEmpty(),
                fileName = fileName,
                remove = remove,
                mutationId = UUID.randomUUID().toString(),
                updatedAtMs = System.currentTimeMillis(),
            )
            // The outbox is written to disk before the in-memory snapshot is published.
            persistStateLocked()
            publishViewLocked()
            if (remove) "" else File(mediaDir, fileName).absolutePath
        }
    }

    /**
     * Drops the unsent mutation and deletes its file. Because that file is the stable one, the
     * local image disappears as well; a discarded removal has no file to delete.
     */
    suspend fun discardPending(tenantId: String, categoryKey: String) = withContext(Dispatchers.IO) {
        gate.withLock {
            val identity = identity(tenantId, categoryKey)
            val mutation = pending.remove(identity)
            if (mutation?.fileName?.isNotBlank() == true) {
                File(mediaDir, mutation.fileName).delete()
            }
            persistStateLocked()
            publishViewLocked()
        }
    }

    /**
     * The network calls run outside the lock, using a snapshot taken at the start and sent oldest
     * first. A failed mutation is counted and stays pending, and the loop moves on to the next
     * one.
     */
    suspend fun flushPending(tenantId: String): FlushResult {
        if (tenantId.isBlank()) return FlushResult(0, 0, 0)
        val mutations = pendingView.values
            .filter { it.tenantId == tenantId }
            .sortedBy { it.updatedAtMs }
        var uploaded = 0
        var failed = 0
        for (mutation in mutations) {
            val result = runCatching {
                val imageData = if (mutation.remove) {
                    ""
                } else {
                    withContext(Dispatchers.IO) {
                        val file = File(mediaDir, mutation.fileName)
                        require(file.isFile) { "ملف صورة القسم/الفئة المحلي غير موجود." }
                        val bytes = file.readBytes()
                        // The file is checked again because it may have been replaced or grown
                        // since it was staged.
                        require(bytes.size <= MAX_IMAGE_BYTES) { "حجم صورة القسم/الفئة يجب ألا يتجاوز 4 MB." }
                        "data:${mutation.mimeType};base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
                    }
                }
                val safeTenant = encodePath(tenantId)
                val safeCategory = encodePath(mutation.categoryKey)
                api.post(
                    "/api/v1/storefront/tenant/$safeTenant/category-images/$safeCategory",
                    JSONObject()
                        .put("categoryCode", mutation.categoryKey)
                        .put("imageData", imageData)
                        .put("remove", mutation.remove)
                        .put("clientMutationId", mutation.mutationId)
                        .put("clientUpdatedAtEpochMs", mutation.updatedAtMs),
                )
            }
            // The entry is removed only if its mutationId still matches. If the category was
            // restaged during the upload, the newer mutation stays pending, but this one still
            // counts as uploaded.
            if (result.isSuccess) {
                gate.withLock {
                    val identity = identity(mutation.tenantId, mutation.categoryKey)
                    val current = pending[identity]
                    if (current?.mutationId == mutation.mutationId) {
                        pending.remove(identity)
                        persistStateLocked()
                        publishViewLocked()
                    }
                }
                uploaded += 1
            } else {
                failed += 1
            }
        }
        return FlushResult(uploaded, failed, pendingCount(tenantId))
    }

    /**
     * Called only from init, before any other access, so it skips the lock. Entries with blank
     * keys are dropped, and later duplicates of an identity overwrite earlier ones. A missing
     * mutationId gets a new UUID, and a missing updatedAtMs becomes the load time.
     */
    private fun loadState() {
        try {
            if (stateFile.isFile) {
                val root = JSONObject(stateFile.readText(Charsets.UTF_8))
                val items = root.optJSONArray("mutations") ?: JSONArray()
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val tenantId = item.optString("tenantId").trim()
                    val categoryKey = item.optString("categoryKey").trim()
                    if (tenantId.isBlank() || categoryKey.isBlank()) continue
                    pending[identity(tenantId, categoryKey)] = Mutation(
                        tenantId = tenantId,
                        categoryKey = categoryKey,
                        mimeType = item.optString("mimeType"),
                        fileName = item.optString("fileName"),
                        remove = item.optBoolean("remove", false),
                        mutationId = item.optString("mutationId").ifBlank { UUID.randomUUID().toString() },
                        updatedAtMs = item.optLong("updatedAtMs", System.currentTimeMillis()),
                    )
                }
            }
        } catch (_: Throwable) {
            // An unreadable outbox file is ignored.
        }
        // Only leftovers from stage live in mediaDir; the outbox's own .tmp sits in filesDir and
        // is not touched here.
        mediaDir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".tmp", ignoreCase = true) }
            ?.forEach { file -> runCatching { file.delete() } }
        publishViewLocked()
    }

    /**
     * Callers must hold gate. It writes a temp file and then moves it over the state file, so a
     * failed write leaves the previous outbox intact.
     */
    private fun persistStateLocked() {
        val mutations = JSONArray()
        pending.values.forEach { mutation ->
            mutations.put(
                JSONObject()
                    .put("tenantId", mutation.tenantId)
                    .put("categoryKey", mutation.categoryKey)
                    .put("mimeType", mutation.mimeType)
                    .put("fileName", mutation.fileName)
                    .put("remove", mutation.remove)
                    .put("mutationId", mutation.mutationId)
                    .put("updatedAtMs", mutation.updatedAtMs),
            )
        }
        val root = JSONObject().put("mutations", mutations)
        val tempFile = File(stateFile.parentFile, "${stateFile.name}.tmp")
        tempFile.writeText(root.toString(), Charsets.UTF_8)
        // Between this delete and the rename, the outbox exists only as the temp file.
        if (stateFile.exists()) {
            stateFile.delete()
        }
        if (!tempFile.renameTo(stateFile)) {
            stateFile.writeText(tempFile.readText(Charsets.UTF_8), Charsets.UTF_8)
            tempFile.delete()
        }
    }

    private fun publishViewLocked() {
        pendingView = pending.toMap()
    }

    private fun identity(tenantId: String, categoryKey: String): String = "${tenantId.trim()}\u001f${categoryKey.trim().lowercase(Locale.ROOT)}"

    /**
     * The 64 lowercase hex characters of the SHA-256 digest, plus ".bin", give a fixed-length file
     * name free of path characters.
     */
    private fun stableFileName(tenantId: String, categoryKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity(tenantId, categoryKey).toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return "$digest.bin"
    }

    /**
     * URLEncoder does form encoding, which turns spaces into "+". Replacing them gives a path
     * segment such as "Hot%20Drinks", and a literal "+" is already "%2B", so it is unaffected.
     */
    private fun encodePath(value: String): String = URLEncoder
        .encode(value, StandardCharsets.UTF_8.name())
        .replace("+", "%20")

    private companion object {
        // 4 × 1024 × 1024 = 4,194,304 bytes, checked both when staging and before upload.
        const val MAX_IMAGE_BYTES = 4 * 1024 * 1024
        val SUPPORTED_MIME_TYPES = setOf("image/png", "image/jpeg", "image/webp")
    }
}
