/*
 * Backend stand-in (stubs/backend): the sync protocol that NativeSyncRepository drives through
 * AndroidSyncApiGateway. Push stores each tenant's operations in a server sequence (idempotent by
 * idempotencyKey, version conflicts reported), pull pages the operations after the client's cursor,
 * ack records each device's cursor, wait long-polls (bounded) for a newer version, center reports
 * counts per device, and the ERP snapshot and HR directory are built from the latest pushed state.
 */
package com.pelbevex.stubs.backend

import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps each tenant's sync state as one mutable JSON object in the server's "sync" area, created
 * on first use by tenantSync, and every route reads or changes that object in place. Push numbers
 * accepted operations by raising the tenant's version by one, so the version is the last accepted
 * sequence. Pull and center compare those sequences with each device's stored cursor, which ack
 * never lowers. Push ends with notifyAll on the server lock, waking the wait loop to recheck the
 * version. The dashboard, snapshot and HR routes build everything from latest, where an equal
 * entityVersion lets the later operation win.
 */
class SyncRoutes(private val server: BackendServer) {
    /** One tenant's sync state: ops (in sequence), version, devices, rejected, conflicts. */
    fun tenantSync(tenant: String): JSONObject {
        val all = server.area("sync")
        return all.optJSONObject(tenant) ?: JSONObject().put("version", 0).put("ops", JSONArray())
            .put("devices", JSONObject()).put("rejected", JSONArray()).put("conflicts", 0).also { all.put(tenant, it) }
    }

    private fun device(state: JSONObject, id: String): JSONObject {
        val devices = state.getJSONObject("devices")
        return devices.optJSONObject(id) ?: JSONObject().put("deviceId", id).put("cursor", 0).also { devices.put(id, it) }
    }

    fun register() = with(server) {
        route("POST", "/api/v1/sync/push") { call -> push(call) }
        route("POST", "/api/v1/sync/pull") { call -> pull(call) }
        route("POST", "/api/v1/sync/ack") { call ->
            val state = tenantSync(call.tenant)
            val token = call.body.optString("syncToken").toLongOrNull() ?: throw HttpError(400, "SyncToken is invalid.")
            val ids = call.body.optJSONArray("operationIds") ?: JSONArray()
            val dev = device(state, call.deviceId)
            dev.put("cursor", maxOf(dev.optLong("cursor"), token)).put("lastSuccessfulSyncAt", now()).put("lastSeenAt", now())
            ok().put("acknowledged", ids.length()).put("syncToken", dev.optLong("cursor").toString())
        }
        route("GET", "/api/v1/sync/wait") { call ->
            val state = tenantSync(call.tenant)
            val since = call.query["since"]?.toLongOrNull() ?: 0L
            val deadline = System.currentTimeMillis() + WAIT_MS
            while (state.optLong("version") == since && System.currentTimeMillis() < deadline) {
                server.lock.wait((deadline - System.currentTimeMillis()).coerceAtLeast(1))
            }
            JSONObject().put("version", state.optLong("version")).put("changed", state.optLong("version") != since)
        }
        route("GET", "/api/v1/sync/center") { call -> center(tenantSync(call.tenant)) }
        route("GET", "/api/erp/snapshot") { call -> snapshot(call.tenant) }
        route("GET", "/api/dashboard/summary") { call ->
            // Computed from the tenant's latest pushed entities.
            val latest = latest(call.tenant).groupBy { it.str("entityType") }.mapValues { (_, ops) -> ops.map { JSONObject(it.str("payloadJson").ifBlank { "{}" }) } }
            fun of(type: String) = latest[type].orEmpty()
            val revenue = of("SalesInvoice").sumOf { it.optDouble("total", 0.0) }
            val purchases = of("PurchaseInvoice").sumOf { it.optDouble("total", 0.0) }
            JSONObject().put("revenue", revenue).put("expenses", purchases).put("netProfit", revenue - purchases)
                .put("outstandingSales", of("SalesInvoice").sumOf { it.optDouble("remainingAmount", 0.0) })
                .put("cashAvailable", of("SalesInvoice").sumOf { it.optDouble("paidAmount", 0.0) } - of("PurchaseInvoice").sumOf { it.optDouble("paidAmount", 0.0) })
                .put("inventoryValue", of("Product").sumOf { it.optDouble("quantity", 0.0) * it.optDouble("cost", 0.0) })
                .put("lowStockItems", of("Product").count { it.optBoolean("trackInventory", true) && it.optDouble("quantity", 0.0) <= it.optDouble("reorderLevel", 0.0) })
                .put("customerCount", of("Customer").size).put("supplierCount", of("Supplier").size).put("employeeCount", of("HrEmployee").size)
                .put("pendingApprovals", of("SalesInvoice").count { it.str("status").contains("Pending", true) })
        }
        route("GET", "/api/v1/sync/hr-directory") { call ->
            val hr = latest(call.tenant).filter { it.str("entityType") == "HrEmployee" || it.str("entityId").startsWith("Hr") }
            val employees = hr.filter { it.str("entityType") == "HrEmployee" }.map { JSONObject(it.str("payloadJson")) }
            JSONObject().put("operations", JSONArray(hr)).put("employees", employees.size)
                .put("branches", employees.map { it.str("branch") }.filter { it.isNotBlank() }.toSet().size)
        }
    }

    private fun push(call: Call): JSONObject {
        val tenant = call.tenant
        val state = tenantSync(tenant)
        val ops = state.getJSONArray("ops")
        val seen = ops.objects().map { it.str("idempotencyKey") }.toHashSet()
        val receipts = JSONArray()
        for (op in (call.body.optJSONArray("operations") ?: JSONArray()).objects()) {
            val id = op.str("operationId")
            val receipt = JSONObject().put("operationId", id)
            val type = op.str("operationType")
            val latest = latestOf(ops, op.str("entityType"), op.str("entityId"))
            val rejection = when {
                op.str("tenantId").isNotBlank() && op.str("tenantId") != tenant -> "TenantScopeDenied" to "العملية لشركة أخرى."
                id.isBlank() || op.str("entityType").isBlank() || op.str("entityId").isBlank() -> "InvalidOperation" to "operationId, entityType and entityId are required."
                !type.equals("Upsert", true) && !type.equals("Delete", true) -> "UnsupportedOperation" to "Unsupported operationType $type."
                else -> null
            }
            when {
                rejection != null -> {
                    receipt.put("accepted", false).put("status", rejection.first).put("error", rejection.second)
                    state.getJSONArray("rejected").put(JSONObject().put("deviceId", call.deviceId).put("operationId", id)
                        .put("entityType", op.str("entityType")).put("entityId", op.str("entityId")).put("reason", rejection.second)
                        .put("attempts", 1).put("firstRejectedAt", now()).put("lastRejectedAt", now()))
                }
                op.str("idempotencyKey").let { it.isNotBlank() && it in seen } -> receipt.put("accepted", true).put("status", "Duplicate")
                latest != null && latest.optLong("entityVersion") >= op.optLong("entityVersion") &&
                    latest.str("sourceDeviceId") != op.str("sourceDeviceId") -> {
                    state.put("conflicts", state.optInt("conflicts") + 1)
                    receipt.put("accepted", false).put("status", "Conflict")
                        .put("error", "Server holds version ${latest.optLong("entityVersion")} of this entity.")
                }
                else -> {
                    val sequence = state.optLong("version") + 1
                    state.put("version", sequence)
                    ops.put(op.copy().put("sequence", sequence).put("serverReceivedAt", now()).put("tenantId", tenant))
                    seen += op.str("idempotencyKey")
                    receipt.put("accepted", true).put("status", "Accepted").put("sequence", sequence)
                }
            }
            receipts.put(receipt)
        }
        device(state, call.deviceId).put("lastPushAt", now()).put("lastSeenAt", now())
        server.lock.notifyAll()
        return JSONObject().put("receipts", receipts).put("version", state.optLong("version"))
    }

    private fun pull(call: Call): JSONObject {
        val state = tenantSync(call.tenant)
        val cursor = call.body.optString("syncToken").toLongOrNull() ?: 0L
        val limit = call.body.optInt("limit", 250).coerceIn(1, 1000)
        val out = JSONArray()
        var next = cursor
        val after = state.getJSONArray("ops").objects().filter { it.optLong("sequence") > cursor }
        for (op in after) {
            if (out.length() >= limit) break
            next = op.optLong("sequence")
            out.put(op.copy().apply { remove("sequence"); remove("serverReceivedAt") })
        }
        device(state, call.deviceId).put("lastPullAt", now()).put("lastSeenAt", now())
        return JSONObject().put("operations", out).put("nextSyncToken", next.toString()).put("hasMore", after.any { it.optLong("sequence") > next })
    }

    private fun center(state: JSONObject): JSONObject {
        val ops = state.getJSONArray("ops").objects()
        val rejected = state.getJSONArray("rejected")
        val nowTime = Instant.now()
        val devices = state.getJSONObject("devices").let { d -> d.keySet().map { d.getJSONObject(it) } }.map { dev ->
            val seen = Instant.parse(dev.str("lastSeenAt").ifBlank { Instant.EPOCH.toString() })
            val pending = ops.count { it.optLong("sequence") > dev.optLong("cursor") && it.str("sourceDeviceId") != dev.str("deviceId") }
            val failed = rejected.objects().count { it.str("deviceId") == dev.str("deviceId") }
            val online = Duration.between(seen, nowTime).toMinutes() < 2
            JSONObject().put("deviceId", dev.str("deviceId")).put("lastSuccessfulSyncAt", dev.opt("lastSuccessfulSyncAt") ?: JSONObject.NULL)
                .put("lastPushAt", dev.opt("lastPushAt") ?: JSONObject.NULL).put("lastPullAt", dev.opt("lastPullAt") ?: JSONObject.NULL)
                .put("pendingOperations", pending).put("failedOperations", failed).put("online", online)
                .put("status", if (Duration.between(seen, nowTime).toDays() >= 7) "Stale" else if (online) "Online" else "Offline")
        }
        return JSONObject().put("protocolVersion", 1).put("activeDevices", devices.count { it.str("status") != "Stale" })
            .put("staleDevices", devices.count { it.str("status") == "Stale" })
            .put("pendingOperations", devices.sumOf { it.optInt("pendingOperations") })
            .put("failedOperations", rejected.length()).put("unresolvedConflicts", state.optInt("conflicts"))
            .put("devices", JSONArray(devices)).put("rejectedOperations", rejected)
    }

    /** The ERP snapshot sections, each built from the latest pushed entities of its kind. */
    private fun snapshot(tenant: String): JSONObject {
        val latest = latest(tenant)
        fun payloads(filter: (JSONObject) -> Boolean) = JSONArray(latest.filter(filter).map {
            val payload = JSONObject(it.str("payloadJson").ifBlank { "{}" })
            payload.optJSONObject("fields") ?: payload
        })
        val out = JSONObject()
            .put("chartOfAccounts", payloads { it.str("entityType") == "ChartAccount" })
            .put("employees", payloads { it.str("entityType") == "HrEmployee" })
        for ((key, prefix) in FEATURE_SECTIONS) {
            out.put(key, payloads { it.str("entityType") == "FeatureOperation" && it.str("entityId").startsWith("$prefix:") })
        }
        return out.put("version", tenantSync(tenant).optLong("version")).put("generatedAt", now())
    }

    /** The latest non-deleted operation of each entity of [tenant]. */
    fun latest(tenant: String): List<JSONObject> {
        val byKey = linkedMapOf<String, JSONObject>()
        for (op in tenantSync(tenant).getJSONArray("ops").objects()) {
            val key = op.str("entityType") + "|" + op.str("entityId")
            val current = byKey[key]
            if (current == null || current.optLong("entityVersion") <= op.optLong("entityVersion")) byKey[key] = op
        }
        return byKey.values.filter { !it.str("operationType").equals("Delete", true) }
    }

    private fun latestOf(ops: JSONArray, type: String, id: String): JSONObject? =
        ops.objects().filter { it.str("entityType") == type && it.str("entityId") == id }.maxByOrNull { it.optLong("entityVersion") }

    companion object {
        const val WAIT_MS = 25_000L
        /** Snapshot section → id prefix the app gives those records (NativeSyncRepository's HR mirror). */
        val FEATURE_SECTIONS = listOf(
            "payroll" to "HrPayroll", "attendance" to "HrAttendance", "hrDocuments" to "HrDocuments", "hrLeaves" to "HrLeaves",
            "hrLoans" to "HrLoans", "hrRewards" to "HrRewards", "hrPerformanceReviews" to "HrPerformance",
            "biometricDevices" to "HrBiometricDevices",
        )
    }
}
