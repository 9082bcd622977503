/*
 * Shows the brands and companies list as a single-tab record page driven by BrandsModule, with
 * editing open only to users holding management rights.
 */
package com.pelbevex.erp.feature.inventory

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sell
import androidx.compose.runtime.Composable
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.records.RecordModulePage
import com.pelbevex.erp.feature.records.RecordTab
import com.pelbevex.erp.ui.theme.toned

/**
 * A getter, so toned runs on every read instead of once.
 */
internal val brandAccent get() = toned(0xFF1F6F8B)

@Composable
fun BrandsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // Either inventory permission or either owner flag is enough; a null user fails both owner
    // checks because null == true is false.
    val canManage = hasPermission(user, "CanManageInventoryMovements")
            || hasPermission(user, "CanManageInventory")
            || user?.isTenantOwner == true
            || user?.isSystemOwner == true
    RecordModulePage(
        graph = graph,
        user = user,
        title = "الماركات والشركات",
        tabs = listOf(RecordTab("InventoryBrands", "الماركات والشركات", Icons.Filled.Sell)),
        module = BrandsModule,
        canManage = canManage,
        onBack = onBack
    )
}
