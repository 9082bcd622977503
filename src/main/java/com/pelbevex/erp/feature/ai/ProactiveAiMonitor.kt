/*
 * Runs a Compose side effect that evaluates the signed-in user's tenant snapshots with the
 * proactive AI engine and posts up to three eligible insights as system notifications. It first
 * checks the snapshot held in memory or cached, then each snapshot the repository emits. Posted
 * insights are recorded in proactiveAiState, whose eligible check filters later passes.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.pelbevex.erp.ai.PelbevexProactiveAiEngine
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Proactive AI watcher. It evaluates the tenant's local ERP snapshots and
 * emits a system notification when fresh business signals appear.
 */
@Composable
fun ProactiveAiMonitor(
    graph: AppGraph,
    user: AuthUser
) {
    val tenantId = user.tenantId.orEmpty()
    // Sorting makes the key independent of order, so permissions listed as b, a and as a, b both
    // give "a|b" and do not restart the effect.
    val permissionKey = user.permissions.sorted().joinToString("|")

    LaunchedEffect(tenantId, permissionKey, user.isSystemOwner, user.isTenantOwner) {
        if (tenantId.isBlank()) return@LaunchedEffect

        suspend fun evaluateAndPublish(snapshot: NativeErpSnapshot) {
            if (!graph.systemNotifications.canPost()) return
            val digest = PelbevexProactiveAiEngine.evaluate(snapshot, user)
            if (digest.isEmpty()) return
            // Filtering comes before take, so at most three eligible insights are posted per pass.
            val fresh = digest.filter { graph.proactiveAiState.eligible(tenantId, it) }.take(3)
            if (fresh.isEmpty()) return

            graph.systemNotifications.publish(fresh.map { insight -> insight.asOperationalAlert() })
            // Insights are marked only after publish returns, so a throwing publish leaves them
            // unmarked.
            graph.proactiveAiState.markPublished(tenantId, fresh)
        }

        // Fall back to the cached snapshot when nothing is in memory yet; failures are ignored.
        val initial = graph.nativeSyncRepository.peekSnapshot(tenantId)
            ?: runCatching { graph.nativeSyncRepository.cachedSnapshot(tenantId) }.getOrNull()

        if (initial != null) {
            evaluateAndPublish(initial)
        }

        // Under collectLatest, a snapshot arriving within the 650 ms delay cancels the pending
        // one, so a burst of emissions yields one evaluation.
        graph.nativeSyncRepository
            .observeSnapshots(tenantId)
            .collectLatest { snapshot ->
                delay(650L)
                evaluateAndPublish(snapshot)
            }
    }
}
