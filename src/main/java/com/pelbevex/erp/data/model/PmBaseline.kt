/*
 * Stores a project baseline and converts it to and from JSON, where from reverses toJson: "at",
 * "cost" and an optional "name" sit at the top, and each task id maps to an object holding "s",
 * "f" and an optional "c" cost.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** Saved execution baseline: per-task start/finish pairs, total cost, optional name and per-task costs. */
data class PmBaseline(
    val savedAt: String, val cost: Double, val tasks: Map<String, Pair<String, String>>,
    /** Optional label given at save; empty when none. */
    val name: String = "",
    /** Optional cost per task; empty when none. */
    val costs: Map<String, Double> = emptyMap(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("at", savedAt).put("cost", cost).apply { if (name.isNotBlank()) put("name", name) }
        .put("tasks", JSONObject().apply {
            // Costs keyed by ids that are absent from tasks are never written, so they are lost
            // after a round trip.
            tasks.forEach { (id, sf) -> put(id, JSONObject().put("s", sf.first).put("f", sf.second)
                .apply { costs[id]?.let { put("c", it) } }) } })

    /** Same saved version: compares only the save time and the task dates. */
    fun sameAs(o: PmBaseline?): Boolean =
        o != null && o.savedAt == savedAt && o.tasks == tasks

    companion object {
        fun from(o: JSONObject?): PmBaseline? {
            if (o == null) return null
            // A missing tasks object gives empty date and cost maps, and a missing cost reads as
            // 0.0.
            val t = o.optJSONObject("tasks") ?: JSONObject()
            return PmBaseline(
                o.optString("at"), o.optDouble("cost", 0.0),
                t.keys().asSequence().associateWith { k -> val tt = t.optJSONObject(k); tt?.optString("s").orEmpty() to tt?.optString("f").orEmpty() },
                name = o.optString("name"),
                costs = t.keys().asSequence().mapNotNull { k ->
                    val tt = t.optJSONObject(k)
                    // Only entries carrying "c" enter costs, so a task saved without a cost stays
                    // absent rather than becoming 0.0.
                    if (tt != null && tt.has("c")) k to tt.optDouble("c", 0.0) else null }.toMap())
        }
    }
}
