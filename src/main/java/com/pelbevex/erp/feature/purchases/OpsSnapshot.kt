/*
 * The tenant snapshot that the operations screens read: the cached one at once, then the
 * repository's copy, and reloaded on demand.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

/**
 * Gives operations screens a tenant snapshot held in Compose state: it starts as the repository's
 * cached copy, then a launched effect loads the repository snapshot. Both steps rerun when the
 * tenant changes. `reloadOps` can be called again later with `refresh` set.
 */
@Composable
internal fun rememberOpsSnapshot(graph: AppGraph, tenant: String): MutableState<NativeErpSnapshot?> {
    val state = remember(tenant) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    LaunchedEffect(tenant) { reloadOps(graph, tenant, state) }
    return state
}

internal suspend fun reloadOps(graph: AppGraph, tenant: String, state: MutableState<NativeErpSnapshot?>, refresh: Boolean = false): String? {
    // A blank tenant loads nothing and returns null, the same result as a successful load.
    if (tenant.isBlank()) return null
    // On failure the state keeps its previous snapshot, and the error text, or a fallback message,
    // is returned.
    return runCatching { graph.nativeSyncRepository.snapshot(tenant, refresh) }
        .onSuccess { state.value = it }
        .exceptionOrNull()?.let { it.message ?: "تعذر تحميل البيانات." }
}
