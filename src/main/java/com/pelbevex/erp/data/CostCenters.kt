/*
 * Keeps a per-tenant cost-centre registry and operation-to-centre rules in Compose state and
 * rewrites voucher lines with them. load fills state from a SharedPreferences JSON cache, sync
 * from the server, and save by posting, and all three go through parse. toJson is the inverse of
 * parse and builds the body for posting. resolve and apply map voucher cost-centre labels onto
 * that state, but apply acts only for the tenant last passed to load or sync, so one of those must
 * run first.
 */
package com.pelbevex.erp.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelbevex.erp.core.AppGraph
import org.json.JSONArray
import org.json.JSONObject

/** Cost-centre registry + operation→center rules. */
object CostCenters {
    var centers by mutableStateOf(listOf<CostCenter>())
    var rules by mutableStateOf(mapOf<CostOperation, String>())
    var canEdit by mutableStateOf(false)
    var updated by mutableStateOf("")

    const val API = "/api/v1/accounting/cost-centers"
    /**
     * Set by load and sync; apply compares against it.
     */
    private var tenant = ""
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("pelbevex-cost-centers", Context.MODE_PRIVATE)

    val active: List<CostCenter> get() = centers.filter { it.active }

    /**
     * A code matches case-insensitively, a name only exactly; unmatched values come back
     * unchanged.
     */
    fun nameOf(value: String): String =
        centers.firstOrNull { it.code.equals(value, ignoreCase = true) || it.name == value }?.name ?: value

    fun isCenter(value: String): Boolean =
        value.isNotBlank() && centers.any { it.code.equals(value, ignoreCase = true) || it.name == value }

    // ---- state

    fun parse(o: JSONObject) {
        centers = o.optJSONArray("centers")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                CostCenter(
                    it.optString("code"), it.optString("name"), it.optString("kind"),
                    it.optString("parent"), it.optBoolean("active", true),
                )
            }
        } ?: emptyList()
        // Only keys named by CostOperation entries are read; unknown keys and blank codes are
        // dropped.
        rules = o.optJSONObject("rules")?.let { r ->
            CostOperation.entries.mapNotNull { op ->
                val code = r.optString(op.name)
                if (code.isBlank()) null else op to code
            }.toMap()
        } ?: emptyMap()
        // A missing key leaves the previous permission in place.
        if (o.has("canEdit")) canEdit = o.optBoolean("canEdit")
        // Keeps the first 16 characters of the timestamp with T turned into a space, then joins
        // the non-blank parts with a bullet, giving an empty string when both are blank.
        updated = listOf(o.optString("updatedBy"), o.optString("updatedAt").take(16).replace('T', ' '))
            .filter { it.isNotBlank() }.joinToString(" • ")
    }

    fun toJson(
        list: List<CostCenter> = centers,
        links: Map<CostOperation, String> = rules,
    ): JSONObject = JSONObject()
        .put("centers", JSONArray().apply {
            list.forEach { x ->
                put(JSONObject().put("code", x.code).put("name", x.name).put("kind", x.kind)
                    .put("parent", x.parent).put("active", x.active))
            }
        })
        .put("rules", JSONObject().apply { links.forEach { (op, code) -> put(op.name, code) } })

    fun load(c: Context, tenantId: String) {
        tenant = tenantId
        // The cache is keyed by tenant id.
        val raw = prefs(c).getString(tenantId, null)
        if (raw != null) {
            // Unparseable cached JSON is swallowed, leaving the current state untouched.
            runCatching { parse(JSONObject(raw)) }
        } else {
            centers = emptyList(); rules = emptyMap()
        }
    }

    suspend fun sync(c: Context, graph: AppGraph, tenantId: String) {
        // A failed request or null body returns before tenant or state change.
        val body = runCatching { graph.apiClient.get(API).body }.getOrNull() ?: return
        tenant = tenantId
        parse(body)
        // Caching the server body lets a later load restore the same state offline.
        prefs(c).edit().putString(tenantId, body.toString()).apply()
    }

    /** Save the whole registry. */
    suspend fun save(
        c: Context, graph: AppGraph, tenantId: String,
        list: List<CostCenter>,
        links: Map<CostOperation, String>,
    ): Result<Unit> = runCatching {
        // The server's response, not the local list, becomes state; any exception turns into a
        // failed Result.
        val saved = graph.apiClient.post(API, toJson(list, links)).body
        parse(saved)
        prefs(c).edit().putString(tenantId, saved.toString()).apply()
    }

    /** Next default code, e.g. CC-007. */
    fun nextCode(list: List<CostCenter> = centers): String {
        // Codes like CC-006 and CC-012 give 12, so the result is CC-013; with no numeric codes it
        // is CC-001.
        val max = list.mapNotNull { it.code.removePrefix("CC-").toIntOrNull() }.maxOrNull() ?: 0
        return "CC-" + (max + 1).toString().padStart(3, '0')
    }

    // ---- resolution

    /**
     * Resolve a cost-centre label (a center's code or name) to the center's name; otherwise
     * to the center ruled for the operation matched by the label or source module; otherwise
     * the label itself.
     */
    fun resolve(label: String, sourceModule: String): String {
        if (isCenter(label)) return nameOf(label)
        // Label matching is case-sensitive substring search, and the first operation in enum order
        // wins.
        val op = CostOperation.entries.firstOrNull { top ->
            top.labels.any { label.contains(it) }
        } ?: when {
            sourceModule.contains("POS", ignoreCase = true) -> CostOperation.POS
            sourceModule.contains("Sales", ignoreCase = true) -> CostOperation.SALES
            sourceModule.contains("Purchase", ignoreCase = true) -> CostOperation.PURCHASES
            sourceModule.contains("Inventory", ignoreCase = true) ||
                sourceModule.contains("Stock", ignoreCase = true) -> CostOperation.INVENTORY
            sourceModule.contains("Voucher", ignoreCase = true) -> CostOperation.TREASURY
            sourceModule.contains("Shift", ignoreCase = true) -> CostOperation.SHIFTS
            else -> null
        }
        // The ruled value is returned as stored, without passing through nameOf.
        op?.let { rules[it] }?.takeIf { it.isNotBlank() }?.let { return it }
        return label
    }

    /**
     * Return a copy of the voucher payload with each line's cost centre resolved.
     * The payload is returned unchanged for another tenant or an empty registry.
     */
    fun apply(tenantId: String, payload: JSONObject): JSONObject {
        if (tenantId != tenant) return payload
        if (rules.isEmpty() && centers.isEmpty()) return payload
        val lines = payload.optJSONArray("lines") ?: return payload
        val module = payload.optString("sourceModule")
        // The string round-trip deep-copies the payload so the caller's object is never mutated.
        val p = JSONObject(payload.toString())
        val new = JSONArray()
        for (i in 0 until lines.length()) {
            // A non-object entry becomes an empty object whose cost centre is resolved from an
            // empty label.
            val l = JSONObject(lines.optJSONObject(i)?.toString() ?: "{}")
            l.put("costCenter", resolve(l.optString("costCenter"), module))
            new.put(l)
        }
        p.put("lines", new)
        return p
    }
}

/** أنواع مراكز التكلفة الشائعة. */
val CostCenterKinds = listOf("إدارة", "فرع", "قسم بيع", "خط إنتاج", "مشروع", "خدمة مساندة")
