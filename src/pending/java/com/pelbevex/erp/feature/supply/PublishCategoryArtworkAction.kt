/*
 * Wraps publishCategoryArtwork as a function object taking a category and an optional source Uri,
 * so it can be handed out wherever an (InventoryCategory, Uri?) -> Unit callback is expected.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope

private class PublishCategoryArtworkAction(
    private val tenant: String,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val context: Context,
    private val graph: AppGraph,
    private val snapshot: MutableState<NativeErpSnapshot>,
    private val error: MutableState<String>
) : (InventoryCategory, Uri?) -> Unit {
    override operator fun invoke(category: InventoryCategory, source: Uri?) {
        // The seven constructor values are forwarded unchanged before the two call arguments, and
        // source may be null.
        publishCategoryArtwork(tenant, scope, refreshing, context, graph, snapshot, error, category, source)
    }
}
