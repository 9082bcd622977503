/*
 * Holds the user's work profile as Compose state, filled by sync and reset by clear. Section
 * access, the read-only flag and the start page are all derived from it, and only when the
 * response is marked customized.
 */
package com.pelbevex.erp.data

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

// ===== ملف العمل للمستخدم — يُقرأ من /api/v1/mail/work/me ليخصص الواجهة =====
object WorkProfile {
    val info = mutableStateOf<JSONObject?>(null)
    private var startShownFor = ""

    // أقسام تبقى مسموحة دومًا
    val always = setOf("Home", "Dashboard", "Profile", "Notifications")

    fun getProfile(): JSONObject? = info.value?.takeIf { it.optBoolean("customized") }?.optJSONObject("profile")

    suspend fun sync(graph: AppGraph) {
        val r = runCatching { graph.apiClient.get("/api/v1/mail/work/me").body }
        // A failed request keeps the previous profile.
        if (r.isSuccess) info.value = r.getOrNull()
    }

    fun clear() { info.value = null; startShownFor = "" }

    fun sections(): Set<String> = getProfile()?.optJSONArray("sections")?.let { a ->
        (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }.toSet()
    } ?: emptySet()

    fun allowsSection(key: String): Boolean {
        val sec = sections()
        // No section list means no restriction; with sections {"Sales"}, "Home" and "Sales" pass
        // but "Stock" does not.
        if (sec.isEmpty()) return true
        return key in always || key in sec
    }

    val readOnly: Boolean get() = getProfile()?.optBoolean("readOnly") == true

    // يعيد صفحة البداية مرة واحدة لكل مستخدم
    fun takeStart(userId: String): String? {
        val s = getProfile()?.optString("start").orEmpty()
        // Only the last user id is kept, so the sequence A, B, A shows the start page three times.
        if (s.isBlank() || startShownFor == userId) return null
        startShownFor = userId
        return s
    }
}
