/*
 * Turns locally synced project snapshots into system notifications for the signed-in user. The
 * composable starts an effect keyed on tenant and user name. That effect evaluates the cached
 * snapshot once, then evaluates each newly observed snapshot after a short pause. Each evaluation
 * derives alerts through pmAlerts, drops keys already stored in per-tenant shared preferences,
 * posts at most five and records every fresh key. pmAlerts builds stable keys so that a task,
 * deadline, comment or change request is reported once.
 */
package com.pelbevex.erp.feature.projects

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AlertSeverity
import com.pelbevex.erp.data.OperationalAlert
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.PmTables
import com.pelbevex.erp.data.model.PmWorkspace
import com.pelbevex.erp.data.model.pmSchedule
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * حلقة إشعارات مهام المشاريع للمستخدم الحالي.
 *
 * تعمل أثناء فتح التطبيق وتراقب لقطات المزامنة المحلية فقط.
 */
@Composable
fun ProjectTaskNotifier(graph: AppGraph, user: AuthUser) {
    val tenantId = user.tenantId.orEmpty()
    val currentUser = user.fullName
    val context = LocalContext.current.applicationContext

    // A change of tenant or user name cancels the running collection and starts a new one.
    LaunchedEffect(tenantId, currentUser) {
        if (tenantId.isBlank() || currentUser.isBlank()) return@LaunchedEffect
        // One preferences file per tenant holds both the seen keys and the primed flag.
        val prefs = context.getSharedPreferences("pelbevex_pm_alerts_$tenantId", Context.MODE_PRIVATE)

        fun evaluate(snapshot: NativeErpSnapshot) {
            // When posting is unavailable nothing is marked seen, so these alerts stay fresh for a
            // later snapshot.
            if (!graph.systemNotifications.canPost()) return
            val seen = prefs.getStringSet("seen", emptySet()).orEmpty().toMutableSet()
            val firstAccount = !prefs.getBoolean("primed", false)
            // A failure while deriving alerts counts as no alerts for this snapshot.
            val alerts = runCatching { pmAlerts(snapshot, currentUser) }.getOrDefault(emptyList())
            val fresh = alerts.filter { it.key !in seen }
            if (fresh.isEmpty()) return
            // أول فتح بعد تسجيل الدخول يؤسس خط الأساس فقط؛ لا نفجّر سجلاً
            // ضخماً محفوظاً كإشعارات دفعة واحدة.
            if (!firstAccount) {
                // Only five alerts are posted per evaluation, but every fresh key is marked seen
                // below.
                graph.systemNotifications.publish(fresh.take(5).map {
                    OperationalAlert(
                        id = "pm-${it.key}",
                        title = it.title,
                        message = it.text,
                        severity = it.severity,
                        routeKey = "Projects",
                        category = "المشاريع"
                    )
                })
            }
            // The stored set holds the raw keys, without the "pm-" prefix used for the
            // notification key.
            seen += fresh.map { it.key }
            // The stored set is capped at 800 keys, keeping every still-active key first. Setting
            // primed ends the baseline-only first pass.
            val active = alerts.map { it.key }.toSet()
            val kept = (seen.filter { it in active } + seen.filter { it !in active }).take(maxOf(800, active.size))
            prefs.edit()
                .putStringSet("seen", kept.toSet())
                .putBoolean("primed", true)
                .apply()
        }
        // The cached snapshot is evaluated at once, so alerts do not wait for the next emission.
        graph.nativeSyncRepository.peekSnapshot(tenantId)?.let(::evaluate)
        // collectLatest cancels a pending 900 ms delay when a newer snapshot arrives, so during a
        // burst only the last snapshot is evaluated.
        graph.nativeSyncRepository.observeSnapshots(tenantId).collectLatest { snapshot ->
            delay(900)
            evaluate(snapshot)
        }
    }
}

/** استنتاج تنبيهات المشاريع للمستخدم الحالي بمفاتيح ثابتة. */
internal fun pmAlerts(
    snapshot: NativeErpSnapshot,
    me: String,
    today: LocalDate = LocalDate.now()
): List<PmAlert> {
    if (me.isBlank()) return emptyList()
    return buildList {
        snapshot.projects.forEach { project ->
            if ("مكتمل" in project.status || "ملغ" in project.status) return@forEach
            val workspace = PmWorkspace.parse(
                snapshot.records.find("PmWorkspaces", PmTables.keyOf(project.projectNo))?.get("Data")
            )
            val tasks = snapshot.projectTasks.filter {
                it.projectNo.equals(project.projectNo, ignoreCase = true) && "ملغ" !in it.status
            }
            // The schedule supplies the leaf tasks with their finish dates and the calendar used
            // for day distances.
            val snap = pmSchedule(project, workspace, tasks, today)
            val name = project.projectName.ifBlank { project.projectNo }

            snap.leaves.filter { !it.done && it.task.assignedTo == me }.forEach { n ->
                add(PmAlert(
                    "assigned:${n.task.taskNo}", "مهمة مسندة إليك",
                    "${n.task.taskName} — $name، حتى ${n.finish}",
                    AlertSeverity.INFO, project.projectNo
                ))
                // Late and due-soon are exclusive. A task finishing two calendar days ahead gives
                // between ≤ 2 and a warning. Because the keys include the finish date, a
                // rescheduled task alerts again.
                if (n.finish.isBefore(today)) add(PmAlert(
                    "late:${n.task.taskNo}:${n.finish}", "مهمة متأخرة",
                    "${n.task.taskName} — $name، كان موعدها ${n.finish}",
                    AlertSeverity.CRITICAL, project.projectNo
                ))
                else if (snap.cal.between(today, n.finish) <= 2) add(PmAlert(
                    "due:${n.task.taskNo}:${n.finish}", "موعد قريب",
                    "${n.task.taskName} — $name، تستحق ${n.finish}",
                    AlertSeverity.WARNING, project.projectNo
                ))
            }

            // This set includes done tasks, so comments on finished tasks still notify.
            val myTasks = snap.leaves.filter { it.task.assignedTo == me }.map { it.task.taskNo }.toSet()
            // The first ten characters of the timestamp are compared as an ISO date string. A
            // comment from three days ago passes, and one from four days ago does not.
            workspace.comments
                .filter { it.who != me && it.task in myTasks && it.at.take(10) >= today.minusDays(3L).toString() }
                .forEach { c -> add(PmAlert(
                    "comment:${c.id}", "تعليق من ${c.who}",
                    "${c.text.take(90).ifBlank { "مرفق جديد" }} — $name",
                    AlertSeverity.INFO, project.projectNo
                )) }

            // Pending change requests raised by others alert only a user whose role is manager.
            if (workspace.roleOf(me) == "manager" && (workspace.members.isNotEmpty() || workspace.manager == me)) {
                workspace.changes.filter { it.status == "pending" && it.by != me }.forEach { ch ->
                    add(PmAlert(
                        "change:${ch.id}", "طلب تغيير بانتظار اعتمادك",
                        "${ch.title} — $name",
                        AlertSeverity.WARNING, project.projectNo
                    ))
                }
            }
        }
    }
}
