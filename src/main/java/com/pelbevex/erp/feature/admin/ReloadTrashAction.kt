/*
 * Bundles a tenant, the trash list states and the app graph so that one suspend call runs reload
 * with them.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.TrashItem
import kotlinx.coroutines.CoroutineScope

internal class ReloadTrashAction(
    private val tenant: String,
    private val rows: MutableState<List<TrashItem>>,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val graph: AppGraph,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Every captured value is passed on unchanged.
        reload(tenant, rows, loading, message, graph)
    }
}
