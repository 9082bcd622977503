/*
 * Converts a task's planning fields to and from a compact JSON object with short keys, so toJson
 * and from must keep the same key names. Reading accepts a null object, missing keys, blank refs
 * and non-numeric amounts by falling back to the constructor defaults.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The planning sidecar for one task: one row shape serves every view
 * (dates+duration+predecessors, priority/estimate/milestone, board column,
 * sprint/points, roadmap phase). A task with a default/absent plan keeps
 * all fields at their defaults.
 */
data class PmTaskPlan(
    val start: String = "",
    val duration: Int = 0,
    /** Raw dependency refs, stored verbatim; parsed via [PmDep]. */
    val predecessors: List<String> = emptyList(),
    val estimateHours: Double = 0.0,
    val priority: String = "normal",
    val milestone: Boolean = false,
    val column: String = "",           // board column name
    val sprint: String = "",
    val points: Int = 0,
    val phase: String = "",            // roadmap phase
    val doneOn: String = "",           // completion date
    val parent: String = "",           // parent item id
    val budget: Double = 0.0,          // planned cost
    val actualCost: Double = 0.0,      // accrued cost
) {
    /** Parsed form of [predecessors] for the engine/UI. */
    val deps: List<PmDep> get() = predecessors.map(PmDep::parse)
    /**
     * Keys are abbreviated (dur, pred, est, prio, ms, pts, done, actual) and from reads exactly
     * these, so renaming one here loses that field on reload.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("start", start).put("dur", duration)
        .put("pred", JSONArray(predecessors))
        .put("est", estimateHours).put("prio", priority).put("ms", milestone)
        .put("col", column).put("sprint", sprint).put("pts", points)
        .put("phase", phase).put("done", doneOn)
        .put("parent", parent).put("budget", budget).put("actual", actualCost)

    companion object {
        // A stored string such as "NaN" still parses to NaN, so it is mapped to 0.0 and estimate,
        // budget and actual cost are never NaN.
        private fun num(o: JSONObject, k: String): Double {
            val d = o.optDouble(k, 0.0)
            return if (d.isNaN()) 0.0 else d
        }

        // A null object gives an all-default plan; a blank prio falls back to normal, so
        // {"prio":""} reads as normal, and a pred array ["a", "", " "] keeps only "a".
        fun from(o: JSONObject?): PmTaskPlan = if (o == null) PmTaskPlan() else PmTaskPlan(
            start = o.optString("start"),
            duration = o.optInt("dur", 0),
            predecessors = o.optJSONArray("pred")?.let { a ->
                // Raw refs kept as-is (blank ones dropped); PmDep parses them.
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList(),
            estimateHours = num(o, "est"),
            priority = o.optString("prio", "normal").ifBlank { "normal" },
            milestone = o.optBoolean("ms"),
            column = o.optString("col"),
            sprint = o.optString("sprint"),
            points = o.optInt("pts", 0),
            phase = o.optString("phase"),
            doneOn = o.optString("done"),
            parent = o.optString("parent"),
            budget = num(o, "budget"),
            actualCost = num(o, "actual"),
        )
    }
}
