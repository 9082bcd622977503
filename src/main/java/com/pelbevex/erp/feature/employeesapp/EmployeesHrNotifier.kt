/*
 * Tells the signed-in user about HR work waiting in the synced snapshot and from the employees
 * app: leave requests awaiting approval, employee documents expiring within 30 days, and card
 * requests that employees sent from the app (GET /api/v1/employees-app/cards/requests, polled every
 * five minutes). Like the project notifier it keeps the keys already reported in per-tenant
 * preferences, takes the first evaluation after sign-in as the baseline without posting, and posts
 * at most five fresh alerts at a time as system notifications that open the HR screen.
 */
package com.pelbevex.erp.feature.employeesapp

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AlertSeverity
import com.pelbevex.erp.data.OperationalAlert
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The HR alerts of a snapshot plus the open card requests, each under a stable key. */
internal fun hrAlerts(snapshot: NativeErpSnapshot?, cardRequests: List<JSONObject>): List<OperationalAlert> {
    val out = mutableListOf<OperationalAlert>()
    snapshot?.hrLeaves?.filter { it.status.isBlank() || it.status == "بانتظار الاعتماد" }?.forEach {
        out += OperationalAlert("hr-leave-${it.leaveNo}", "طلب إجازة بانتظار الاعتماد", "${it.employeeName.ifBlank { it.employeeNo }}: ${it.leaveType} من ${it.startDate} إلى ${it.endDate}", AlertSeverity.INFO, "HrLeaves", "الموارد البشرية")
    }
    snapshot?.hrDocuments?.filter { it.isExpiringSoon || it.isExpired }?.forEach {
        out += OperationalAlert("hr-doc-${it.documentNo}-${it.expiryDate}", if (it.isExpired) "مستند موظف منتهي" else "مستند موظف ينتهي قريبًا", "${it.employeeName}: ${it.documentType} • ${it.expiryDate}", if (it.isExpired) AlertSeverity.WARNING else AlertSeverity.INFO, "HrDocuments", "الموارد البشرية")
    }
    cardRequests.filter { it.optString("status").let { s -> s.isBlank() || s == "pending" } }.forEach {
        out += OperationalAlert("hr-card-${it.optString("id")}", "طلب بطاقة موظف", "${it.optString("employeeName", it.optString("name"))}: ${it.optString("reason", it.optString("kind"))}".trim(), AlertSeverity.INFO, "HumanResources", "الموارد البشرية")
    }
    return out
}

@Composable
fun EmployeesHrNotifier(graph: AppGraph, user: AuthUser) {
    val tenantId = user.tenantId.orEmpty()
    val context = LocalContext.current.applicationContext
    LaunchedEffect(tenantId, user.id) {
        if (tenantId.isBlank()) return@LaunchedEffect
        val prefs = context.getSharedPreferences("pelbevex_hr_alerts_$tenantId", Context.MODE_PRIVATE)
        var snapshot = graph.nativeSyncRepository.peekSnapshot(tenantId)
        var requests = emptyList<JSONObject>()

        fun evaluate() {
            if (!graph.systemNotifications.canPost()) return
            val seen = prefs.getStringSet("seen", emptySet()).orEmpty().toMutableSet()
            val alerts = hrAlerts(snapshot, requests)
            val fresh = alerts.filter { it.id !in seen }
            if (fresh.isEmpty()) return
            if (prefs.getBoolean("primed", false)) graph.systemNotifications.publish(fresh.take(5))
            seen += fresh.map { it.id }
            val active = alerts.map { it.id }.toSet()
            val kept = (seen.filter { it in active } + seen.filter { it !in active }).take(maxOf(800, active.size))
            prefs.edit().putStringSet("seen", kept.toSet()).putBoolean("primed", true).apply()
        }
        launch {
            while (true) {
                requests = runCatching { graph.apiClient.getArray("/api/v1/employees-app/cards/requests").body.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } }
                    .getOrDefault(requests)
                evaluate()
                delay(5 * 60_000L)
            }
        }
        graph.nativeSyncRepository.observeSnapshots(tenantId).collect { snapshot = it; evaluate() }
    }
}

/**
 * A JSON list fetched from [path] and fetched again whenever [refresh] changes: the rows (null
 * until the first answer) and the last error message.
 */
@Composable
internal fun rememberList(graph: AppGraph, path: String, refresh: Int): Pair<List<JSONObject>?, String?> {
    val state: State<Pair<List<JSONObject>?, String?>> = produceState<Pair<List<JSONObject>?, String?>>(null to null, path, refresh) {
        value = runCatching { graph.apiClient.getArray(path).body }
            .fold({ a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } to null }, { value.first to (it.message ?: "تعذر التحميل.") })
    }
    return state.value
}
