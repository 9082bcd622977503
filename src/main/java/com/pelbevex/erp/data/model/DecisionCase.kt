/*
 * Holds one method's grids and numeric parameters as an immutable value, with lookups that fall
 * back to defaults and updates that return modified copies. toJson writes an object with method,
 * grids and params sections, and fromJson reads that same shape back.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * The state behind one method: its input grids, its numeric parameters,
 * and which method the case uses. Serialized whole as JSON.
 *
 * - [grids]  — grid data, keyed by name.
 * - [params] — numeric settings and flags (non-zero means set), keyed by name.
 */
data class DecisionCase(
    val method: String,
    val grids: Map<String, DecisionGrid> = emptyMap(),
    val params: Map<String, Double> = emptyMap(),
) {
    /**
     * A missing key yields DecisionGrid.EMPTY, so callers never handle null.
     */
    fun g(key: String): DecisionGrid = grids[key] ?: DecisionGrid.EMPTY

    fun p(key: String, default: Double = 0.0): Double =
        params[key] ?: default

    /**
     * An absent key reads as 0.0 and so is false; any other value, such as 2.0 or -1.0, is true.
     */
    fun flag(key: String): Boolean = p(key) != 0.0

    /**
     * Reusing an existing key replaces its entry, and the receiver stays unchanged.
     */
    fun with(key: String, grid: DecisionGrid): DecisionCase =
        copy(grids = grids + (key to grid))

    fun with(key: String, value: Double): DecisionCase =
        copy(params = params + (key to value))

    fun toJson(): String {
        val gridsJson = JSONObject().apply {
            grids.forEach { (name, grid) -> put(name, grid.toJson()) }
        }
        val paramsJson = JSONObject().apply {
            params.forEach { (name, value) -> put(name, value) }
        }
        return JSONObject()
            .put("method", method)
            .put("grids", gridsJson)
            .put("params", paramsJson)
            .toString()
    }

    companion object {
        /** Returns null when [text] cannot be parsed. */
        fun fromJson(text: String): DecisionCase? = runCatching {
            val json = JSONObject(text)
            // Absent grids or params sections become empty maps instead of failing.
            val gridsJson = json.optJSONObject("grids") ?: JSONObject()
            val paramsJson = json.optJSONObject("params") ?: JSONObject()
            // Params that cannot be read as numbers are stored as 0.0, which flag then treats as
            // unset.
            DecisionCase(
                method = json.optString("method"),
                grids = gridsJson.keys().asSequence().associateWith { name ->
                    DecisionGrid.fromJson(gridsJson.getJSONObject(name))
                },
                params = paramsJson.keys().asSequence().associateWith { name ->
                    paramsJson.optDouble(name, 0.0)
                },
            )
        }.getOrNull()
    }
}
