/*
 * Stores an on-device send queue, a send log and sender settings as JSON text in one private
 * SharedPreferences file. Messages enter through enqueue, which drops duplicates by key. Callers
 * report each outcome to finish, which requeues a first failure, queues a PDF follow-up, or logs
 * the result and bumps the daily count. syncLog uploads unsynced log entries and then marks them
 * synced.
 */
package com.pelbevex.erp.feature.messaging

import android.content.Context
import android.content.SharedPreferences

import com.pelbevex.erp.core.AppGraph

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object DeviceQueue {
    private fun prefs(context: Context) = context.getSharedPreferences("auto-msg-device", Context.MODE_PRIVATE)

    /**
     * Stored text that is corrupt or not an array falls back to an empty array rather than
     * throwing.
     */
    private fun arr(context: Context, key: String): JSONArray =
        runCatching { JSONArray(prefs(context).getString(key, "[]")) }.getOrElse { JSONArray() }

    private fun list(context: Context, key: String): List<JSONObject> {
        val a = arr(context, key)
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    private fun save(context: Context, key: String, items: List<JSONObject>) {
        prefs(context).edit().putString(key, JSONArray(items).toString()).apply()
    }

    fun queue(context: Context): List<JSONObject> = list(context, "queue")
    fun log(context: Context): List<JSONObject> = list(context, "log")

    fun config(context: Context): JSONObject =
        runCatching { JSONObject(prefs(context).getString("config", "{}")!!) }.getOrElse { JSONObject() }

    fun remember(context: Context, tenant: String, company: String, settings: JSONObject) {
        // Copies settings through its JSON text, so adding tenant and company leaves the caller's
        // object untouched.
        val c = JSONObject(settings.toString()).put("tenant", tenant).put("company", company)
        prefs(context).edit().putString("config", c.toString()).apply()
    }

    /** أضف مع إزالة التكرار بمفتاح ثابت؛ يعيد (أُضيف، مُكرّر). */
    @Synchronized
    fun enqueue(context: Context, messages: List<DueMessage>): Pair<Int, Int> {
        // keys maps each dedup key to the date it was first queued and survives queue clears, so a
        // key stays blocked until it is pruned.
        val keys = runCatching { JSONObject(prefs(context).getString("keys", "{}")!!) }.getOrElse { JSONObject() }
        val q = queue(context).toMutableList()
        var added = 0
        var dup = 0
        val today = LocalDate.now().toString()
        for (m in messages) {
            // A blank key gets a unique manual: key, so such a message is never counted as a
            // duplicate.
            val k = m.key.ifBlank { "manual:${UUID.randomUUID()}" }
            if (keys.has(k)) {
                dup++
                continue
            }
            keys.put(k, today)
            q.add(m.toJson().put("key", k).put("id", UUID.randomUUID().toString()).put("tries", 0))
            added++
        }
        // نظّف مفاتيح أقدم من 180 يوم
        val cutoff = LocalDate.now().minusDays(180).toString()
        // ISO yyyy-MM-dd strings compare in date order, so a plain string comparison finds keys
        // over 180 days old and frees those keys for reuse.
        keys.keys().asSequence().toList()
            .filter { keys.optString(it) < cutoff }
            .forEach { keys.remove(it) }
        prefs(context).edit().putString("keys", keys.toString()).apply()
        save(context, "queue", q)
        return added to dup
    }

    @Synchronized
    fun cancel(context: Context, id: String) {
        // The log entry is written before removal; an unknown id logs nothing and leaves the queue
        // as it was.
        queue(context).firstOrNull { it.optString("id") == id }?.let { dropping ->
            addLog(context, dropping, "cancelled", "أُلغيت")
        }
        save(context, "queue", queue(context).filterNot { it.optString("id") == id })
    }

    @Synchronized
    fun clear(context: Context) = save(context, "queue", emptyList())

    /**
     * الرسالة الفاشلة تُعاد إلى آخر الطابور مرة واحدة ما لم تُفرض النهاية؛
     * والمرسلة ذات المرفق تتبعها رسالة PDF في أول الطابور.
     */
    @Synchronized
    fun finish(context: Context, id: String, status: String, note: String, force: Boolean = false) {
        val q = queue(context)
        val msg = q.firstOrNull { it.optString("id") == id } ?: return
        val tries = msg.optInt("tries") + 1
        val remaining = q.filterNot { it.optString("id") == id }
        // Counting this attempt, a message leaves the queue when sent, when forced, or on its
        // second failure; a first failure is retried.
        if (status == "sent" || force || tries >= 2) {
            // A sent message with attach, unless it is itself the PDF copy, spawns a copy flagged
            // isAttachment at the head of the queue so it goes out next.
            val add = if (status == "sent" && msg.optString("attach").isNotBlank() &&
                !msg.optBoolean("isAttachment")
            ) {
                listOf(
                    JSONObject(msg.toString())
                        .put("id", UUID.randomUUID().toString())
                        .put("isAttachment", true)
                        .put("tries", 0)
                        .put("ruleName", msg.optString("ruleName") + " • PDF")
                )
            } else {
                emptyList()
            }
            save(context, "queue", add + remaining)
            addLog(
                context, msg,
                status,
                if (msg.optBoolean("isAttachment") && status == "sent") "أُرسلت الفاتورة PDF" else note,
            )
            if (status == "sent") {
                val today = LocalDate.now().toString()
                // A stored day other than today restarts the count from 0, which resets the
                // counter implicitly.
                val c = if (prefs(context).getString("day", "") == today) prefs(context).getInt("count", 0) else 0
                prefs(context).edit().putString("day", today).putInt("count", c + 1).apply()
            }
        } else {
            // The message goes back at the tail with its try count and error note.
            save(context, "queue", remaining + msg.put("tries", tries).put("lastError", note))
        }
    }

    fun sentToday(context: Context): Int =
        if (prefs(context).getString("day", "") == LocalDate.now().toString()) prefs(context).getInt("count", 0) else 0

    private fun addLog(context: Context, m: JSONObject, status: String, note: String) {
        val entry = JSONObject()
            .put("at", OffsetDateTime.now().toString())
            .put("status", status)
            .put("note", note)
            .put("synced", false)
            .put("channel", "whatsapp")
            .put("to", m.optString("to"))
            .put("name", m.optString("name"))
            .put("rule", m.optString("ruleName"))
            .put("body", m.optString("body"))
            .put("device", true)
        // Newest entries go first and only 500 are kept, so the oldest drop off whether synced or
        // not.
        save(context, "log", (listOf(entry) + log(context)).take(500))
    }

    fun unsynced(context: Context): List<JSONObject> =
        log(context).filterNot { it.optBoolean("synced", true) }

    @Synchronized
    fun markSynced(context: Context, ats: Set<String>) {
        save(context, "log", log(context).map { if (ats.contains(it.optString("at"))) it.put("synced", true) else it })
    }

    fun paused(context: Context): Boolean = prefs(context).getBoolean("paused", false)
    fun setPaused(context: Context, on: Boolean) = prefs(context).edit().putBoolean("paused", on).apply()

    fun quietNow(context: Context): Boolean {
        val c = config(context)
        // Blank settings default to 21:00–09:00; an unparseable time disables quiet hours
        // entirely.
        val from = runCatching { LocalTime.parse(c.optString("quietFrom").ifBlank { "21:00" }) }.getOrNull() ?: return false
        val to = runCatching { LocalTime.parse(c.optString("quietTo").ifBlank { "09:00" }) }.getOrNull() ?: return false
        val now = LocalTime.now()
        // When from is after to, the window wraps midnight: with 21:00–09:00, 23:00 and 08:00 are
        // quiet and 12:00 is not.
        return if (from <= to) now >= from && now < to else now >= from || now < to
    }

    fun limitReached(context: Context): Boolean =
        sentToday(context) >= config(context).optInt("dailyLimit", 300).coerceAtLeast(1)

    fun lastFill(context: Context): Long = prefs(context).getLong("lastFill", 0L)
    fun markFill(context: Context) = prefs(context).edit().putLong("lastFill", System.currentTimeMillis()).apply()

    /** رفع سجلّ الجهاز غير المُزامَن إلى الخادم. */
    suspend fun syncLog(graph: AppGraph, context: Context) {
        val entries = unsynced(context).take(100)
        if (entries.isEmpty()) return
        graph.apiClient.post("/api/v1/messaging/log/device", JSONObject().put("entries", JSONArray(entries)))
        // Entries are marked only after a successful post; a failure is passed on to the caller and
        // the same entries are retried on the next call.
        markSynced(context, entries.map { it.optString("at") }.toSet())
    }
}

/** Normalise a contact number to WhatsApp-ready digits (E.164 without '+'). The country code
 *  defaults to 966 when [countryCode] has no digits. Non-digits are stripped, a leading 00 is
 *  dropped, a leading 0 is replaced by the country code, and short local numbers (9 digits or
 *  fewer) get the country code prepended. Longer numbers are taken as already international and
 *  kept as-is. */
fun waDigits(raw: String, countryCode: String): String {
    val cc = countryCode.filter { it.isDigit() }.ifBlank { "966" }
    var d = raw.filter { it.isDigit() }
    if (d.startsWith("00")) d = d.drop(2)
    // With cc 966, "050 123 4567" becomes "0501234567" and then "966501234567". "00966501234567"
    // loses its 00, is left with 12 digits and is kept.
    if (d.startsWith("0")) d = cc + d.drop(1)
    else if (d.length <= 9) d = cc + d      // bare local number → prefix the country code
    return d
}
