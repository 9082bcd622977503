/*
 * Shows a store-management page chosen by its key, scoped to the signed-in user's tenant. It
 * builds a tenant-bound admin API, reads products from the cached snapshot, and keeps a status
 * message and a reload counter in Compose state. Actions go through a launcher that sets the
 * message and then runs a follow-up.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.getPurchasePage
import kotlinx.coroutines.launch

@Composable
fun StoreManagementScreen(
    graph: AppGraph,
    user: AuthUser?,
    page: String,
    onBack: () -> Unit,
    onOpenPage: (String) -> Unit,
) {
    // Re-resolved only when the page key changes.
    val current = remember(page) { StorePage.fromKey(page) }
    // With no user this is an empty string, which still keys the API and products below.
    val t = user?.tenantId ?: ""
    // Rebuilt whenever the tenant id changes.
    val api = remember(t) { StoreAdminApi(graph, t) }
    // Products come from the locally cached sync snapshot for this tenant.
    val products = remember(t) { graph.nativeSyncRepository.peekSnapshot(t)?.products ?: emptyList() }
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    var reloadTick by remember { mutableIntStateOf(0) }
    // Null user gives false; otherwise system owner, tenant owner, or the CanManageSettings
    // permission.
    val canManage = user?.isSystemOwner == true || user?.isTenantOwner == true ||
        user?.permissions?.contains("CanManageSettings") == true

    // Runs a store action in the screen scope and reports the outcome through the message state.
    val act: (suspend () -> Unit, String, () -> Unit) -> Unit = remember(scope) {
        { block, done, after ->
            scope.launch {
                // If block throws, the message and after() are skipped.
                block()
                message = done
                after()
            }
        }
    }

    Scaffold(
        topBar = {
            PurchasePageBar(current.title, onBack) {
                // Each tap changes the counter so reads keyed on it rerun.
                IconButton(onClick = { reloadTick++ }) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Reload")
                }
            }
        },
        containerColor = getPurchasePage(),
    ) { padding ->
    }
}
