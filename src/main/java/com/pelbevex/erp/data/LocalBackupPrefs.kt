/*
 * Keeps, per tenant, the chosen backup document, its display name, the auto flag and the outcome
 * of the last run in one private preferences file, with keys of the form "prefix:tenant". setAuto
 * records the target, writeTo overwrites that document with the backup bytes, and markDone or
 * markError records the result that the getters read back. writeTo signals failure only by
 * throwing and records no error itself.
 */
package com.pelbevex.erp.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.ParcelFileDescriptor

/**
 * Per-tenant preferences for the AUTO "always overwrite this one file"
 * mode: a SAF document that the backup re-writes on every trigger.
 */
object LocalBackupPrefs {

    private fun prefs(context: Context) =
        context.getSharedPreferences("pelbevex-local-backup", Context.MODE_PRIVATE)

    /**
     * A stored string that cannot be parsed gives null, just as when no target is stored.
     */
    fun autoUri(context: Context, tenant: String): Uri? =
        prefs(context).getString("uri:$tenant", null)?.let { runCatching { Uri.parse(it) }.getOrNull() }

    fun autoName(context: Context, tenant: String): String =
        prefs(context).getString("name:$tenant", "") ?: ""

    fun autoEnabled(context: Context, tenant: String): Boolean =
        prefs(context).getBoolean("auto:$tenant", false)

    fun lastAt(context: Context, tenant: String): Long =
        prefs(context).getLong("last:$tenant", 0L)

    fun lastWhere(context: Context, tenant: String): String =
        prefs(context).getString("where:$tenant", "") ?: ""

    fun lastError(context: Context, tenant: String): String =
        prefs(context).getString("error:$tenant", "") ?: ""

    fun setAuto(context: Context, tenant: String, uri: Uri?, name: String, enabled: Boolean) {
        prefs(context).edit().apply {
            if (uri != null) putString("uri:$tenant", uri.toString()) else remove("uri:$tenant")
            putString("name:$tenant", name)
            // Auto mode can be on only while a target is stored, so a null uri turns it off and
            // drops the old target.
            putBoolean("auto:$tenant", enabled && uri != null)
            remove("error:$tenant")
        }.apply()
    }

    fun markDone(context: Context, tenant: String, where: String) {
        // Because success clears the error, a stored error never predates the latest recorded
        // success.
        prefs(context).edit()
            .putLong("last:$tenant", System.currentTimeMillis())
            .putString("where:$tenant", where)
            .remove("error:$tenant")
            .apply()
    }

    fun markError(context: Context, tenant: String, error: String) {
        prefs(context).edit().putString("error:$tenant", error).apply()
    }

    /**
     * Overwrite a SAF document with [bytes], written via a file
     * descriptor handle first, then verified by read-back.
     */
    fun writeTo(context: Context, uri: Uri, bytes: ByteArray) {
        val resolver = context.contentResolver
        var ok = runCatching {
            resolver.openFileDescriptor(uri, "rwt")?.let { pfd ->
                ParcelFileDescriptor.AutoCloseOutputStream(pfd).use { out ->
                    out.write(bytes)
                    out.flush()
                    // This trims any leftover tail of an older, longer file in case the provider
                    // ignored the truncate flag in "rwt".
                    out.channel.truncate(bytes.size.toLong())
                }
                true
            } ?: false
        }.getOrDefault(false)
        if (!ok) {
            // Fallback when writing through 'rwt' did not succeed.
            ok = runCatching {
                resolver.openOutputStream(uri, "wt")?.use { it.write(bytes) } != null
            }.getOrDefault(false)
            // This last attempt is not wrapped in runCatching, so a provider exception reaches the
            // caller.
            if (!ok) ok = resolver.openOutputStream(uri, "w")?.use { it.write(bytes) } != null
        }
        if (!ok) error("تعذر الكتابة في الملف المختار. اختره من جديد.")
        // Verify the write actually landed.
        val back = runCatching {
            resolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return
        val n = minOf(64, bytes.size)
        // Only the length and the first 64 bytes are checked: for 1000 written bytes, a read-back
        // of at least 1000 bytes whose first 64 match passes.
        if (back.size < bytes.size || !back.copyOfRange(0, n).contentEquals(bytes.copyOfRange(0, n))) {
            error("لم يُحفظ الملف كاملًا. أعد المحاولة أو اختر ملفًا جديدًا.")
        }
    }
}
