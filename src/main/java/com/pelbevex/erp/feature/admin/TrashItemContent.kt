/*
 * Renders one trash entry in a lazy list, finding it by index and giving its card a restore
 * action. The restore lambda is remembered for each scope, graph, tenant and item, so
 * recomposition reuses it until one of these changes. Restoring runs in the given scope: on
 * success it calls reload with the shared states, and on failure it writes the error into message.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.TrashItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TrashItemContent(
    private val items: List<TrashItem>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val tenant: String,
    private val rows: MutableState<List<TrashItem>>,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Restores the item, reloads the list on success and shows the error otherwise.
        val restore = remember<() -> Unit>(scope, graph, tenant, item) {
            {
                scope.launch {
                    val result = runCatching { graph.nativeSyncRepository.restoreTrashItem(tenant, item.key) }
                    if (result.isSuccess) reload(tenant, rows, loading, message, graph)
                    // If the exception has no message, message is set to null.
                    result.exceptionOrNull()?.let { message.value = it.message }
                }
            }
        }
        TrashItemCard(item, restore)
    }
}
