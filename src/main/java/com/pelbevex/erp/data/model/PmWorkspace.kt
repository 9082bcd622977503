/*
 * Holds a project-management workspace as one immutable value and converts it to and from a JSON
 * string. Edits go through helpers such as withPlan and logged, which return a changed copy, so
 * callers replace the whole workspace instead of mutating it. toJson keeps only the most recent
 * entries of the growing lists, so a load-and-save round trip can shorten them. parse falls back
 * to defaults field by field, and returns a default workspace when the text is not a JSON object.
 * Keys such as "prio", "desc" and "cap" are shared by toJson and parse, so both must change
 * together.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

// =====================================================================
// مساحة العمل الكاملة
// =====================================================================
data class PmWorkspace(
    val start: String = "",
    val end: String = "",
    val manager: String = "",
    val method: String = "hybrid",
    val priority: String = "normal",
    val description: String = "",
    val capacityHours: Double = 40.0,
    val tasks: Map<String, PmTaskPlan> = emptyMap(),
    val sprints: List<PmSprint> = emptyList(),
    val risks: List<PmRisk> = emptyList(),
    val logs: List<PmTimeLog> = emptyList(),
    val updates: List<PmUpdate> = emptyList(),
    val baseline: PmBaseline? = null,
    val weekend: List<Int> = listOf(5, 6),   // أيام العطلة الأسبوعية (1..7)
    val holidays: List<PmHoliday> = emptyList(),
    val rates: Map<String, Double> = emptyMap(),
    val defaultRate: Double = 0.0,
    val members: Map<String, String> = emptyMap(), // أسماء → دور
    // الحوكمة: تعليقات + سجل تاريخ منفصل + طلبات التغيير + خطوط أساس متعددة
    val comments: List<PmComment> = emptyList(),
    val history: List<PmHistory> = emptyList(),
    val changes: List<PmChange> = emptyList(),
    val baselines: List<PmBaseline> = emptyList()
) {
    /**
     * Merges the single baseline with the baselines list without duplicating it. If baseline
     * matches an entry by sameAs, the list is returned as is. Otherwise baseline is put first,
     * with a blank name replaced by a default label. For example, an unnamed baseline with
     * baselines [A] gives [labelled baseline, A].
     */
    val allBaselines: List<PmBaseline>
        get() {
            val b = baseline
            if (b != null && baselines.any { it.sameAs(b) }) return baselines
            if (b == null) return baselines
            return listOf(b.copy(name = b.name.ifBlank { "خط الأساس" })) + baselines
        }

    /** دور المستخدم في هذا المشروع. قائمة فارغة = الجميع مدير. */
    fun roleOf(user: String, projectManager: String = manager): String {
        // An empty members map turns off roles: every user, even an unknown one, gets "manager".
        if (members.isEmpty()) return "manager"
        // An explicit membership entry wins, even for the project manager. A non-member is
        // "manager" only when projectManager is non-blank and equals user; everyone else is
        // "viewer". For example, with members {ali→editor} and manager "sara", "sara" is manager
        // and "omar" is viewer.
        return members[user] ?: if (projectManager.isNotBlank() && projectManager == user) "manager" else "viewer"
    }

    /** إضافة قيد تاريخ (يُحدّ بآخر 500 قيد) */
    fun logged(who: String, text: String) = copy(
        history = (history + PmHistory(pmNow(), who, text)).takeLast(500)
    )

    /**
     * A missing task number yields a fresh default plan that is not stored; the workspace stays
     * unchanged until withPlan is called.
     */
    fun plan(taskNo: String): PmTaskPlan = tasks[taskNo] ?: PmTaskPlan()
    /**
     * An existing key is overwritten, so this both adds and replaces a task's plan.
     */
    fun withPlan(taskNo: String, p: PmTaskPlan) = copy(tasks = tasks + (taskNo to p))
    /**
     * A null person looks up the empty-string key, so a rate stored under "" is used before
     * defaultRate.
     */
    fun rate(person: String?): Double = rates[person ?: ""] ?: defaultRate

    fun toJson(): String {
        val o = JSONObject()
            .put("start", start).put("end", end).put("manager", manager)
            .put("method", method).put("prio", priority).put("desc", description)
            .put("cap", capacityHours)
        // Tasks become an object keyed by task number, with each plan written by its own toJson.
        val t = JSONObject(); tasks.forEach { (k, v) -> t.put(k, v.toJson()) }; o.put("tasks", t)
        o.put("sprints", JSONArray().apply { sprints.forEach { put(it.toJson()) } })
        o.put("risks", JSONArray().apply { risks.forEach { put(it.toJson()) } })
        // Only the last 2000 logs and the last 200 updates are written; older entries are dropped
        // on the next save.
        o.put("logs", JSONArray().apply { logs.takeLast(2000).forEach { put(it.toJson()) } })
        o.put("updates", JSONArray().apply { updates.takeLast(200).forEach { put(it.toJson()) } })
        o.put("weekend", JSONArray(weekend))
        // Holidays are always written as {date, name} objects, even when they were read as bare
        // date strings.
        o.put("holidays", JSONArray().apply { holidays.forEach { put(JSONObject().put("date", it.date).put("name", it.name)) } })
        val rt = JSONObject(); rates.forEach { (k, v) -> rt.put(k, v) }; o.put("rates", rt).put("defaultRate", defaultRate)
        val mb = JSONObject(); members.forEach { (k, v) -> mb.put(k, v) }; o.put("members", mb)
        o.put("comments", JSONArray().apply { comments.takeLast(1000).forEach { put(it.toJson()) } })
        o.put("history", JSONArray().apply { history.takeLast(500).forEach { put(it.toJson()) } })
        o.put("changes", JSONArray().apply { changes.forEach { put(it.toJson()) } })
        // Only the last 10 baselines are kept. The single baseline is written separately, and only
        // when it is non-null.
        o.put("baselines", JSONArray().apply { baselines.takeLast(10).forEach { put(it.toJson()) } })
        baseline?.let { o.put("baseline", it.toJson()) }
        return o.toString()
    }

    companion object {
        fun parse(text: String?): PmWorkspace {
            // Null, blank or non-object text gives a default workspace instead of throwing.
            val o = runCatching { JSONObject(text ?: "") }.getOrNull() ?: return PmWorkspace()
            val t = o.optJSONObject("tasks") ?: JSONObject()
            val rt = o.optJSONObject("rates") ?: JSONObject()
            val mb = o.optJSONObject("members") ?: JSONObject()
            // Elements that are not objects are skipped, and a missing array gives an empty list.
            fun <T> arr(name: String, f: (JSONObject) -> T): List<T> {
                val a = o.optJSONArray(name) ?: return emptyList()
                return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(f)
            }
            // Only values in 1..7 are kept. The default applies only when the key is absent, so an
            // array with no valid values gives an empty list.
            fun intArr(name: String, default: List<Int>): List<Int> {
                val a = o.optJSONArray(name) ?: return default
                return (0 until a.length()).map { a.optInt(it) }.filter { it in 1..7 }
            }
            // A non-positive or non-numeric capacity falls back to 40, because NaN fails the > 0
            // test.
            return PmWorkspace(
                start = o.optString("start"), end = o.optString("end"), manager = o.optString("manager"),
                method = o.optString("method", "hybrid"), priority = o.optString("prio", "normal"),
                description = o.optString("desc"), capacityHours = o.optDouble("cap", 40.0).takeIf { it > 0 } ?: 40.0,
                tasks = t.keys().asSequence().associateWith { PmTaskPlan.from(t.optJSONObject(it)) },
                sprints = arr("sprints", PmSprint::from),
                risks = arr("risks", PmRisk::from),
                logs = arr("logs", PmTimeLog::from),
                updates = arr("updates", PmUpdate::from),
                baseline = PmBaseline.from(o.optJSONObject("baseline")),
                weekend = intArr("weekend", listOf(5, 6)),
                // كل عنصر إما كائن {date, name} أو نص تاريخ فقط
                holidays = (o.optJSONArray("holidays")?.let { a ->
                    (0 until a.length()).map { i ->
                        val h = a.optJSONObject(i)
                        // An element that is not an object is read as a bare date string. Entries
                        // for which pmDate returns null are dropped by the filter below.
                        if (h != null) PmHoliday(h.optString("date"), h.optString("name"))
                        else PmHoliday(a.optString(i))
                    }
                } ?: emptyList()).filter { pmDate(it.date) != null },
                rates = rt.let { r -> r.keys().asSequence().associateWith { r.optDouble(it, 0.0) }.filterValues { !it.isNaN() } },
                defaultRate = o.optDouble("defaultRate", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                members = mb.let { m -> m.keys().asSequence().associateWith { m.optString(it, "viewer") } },
                comments = arr("comments", PmComment::from),
                history = arr("history", PmHistory::from),
                changes = arr("changes", PmChange::from),
                baselines = arr("baselines", PmBaseline::from).filterNotNull()
            )
        }
    }
}
