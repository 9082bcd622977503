/*
 * Hosts the print-orders screen and the colour helpers that PrintOrdersModule uses, an accent tone
 * and a mapping from status to colour. The screen gives the shared record page a single
 * DesignPrintOrders tab backed by that module.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalPrintshop
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.records.RecordModulePage
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.RecordTab
import com.pelbevex.erp.ui.theme.toned

/**
 * Because this is a getter, toned runs again on every read.
 */
internal val printAccent: Color get() = toned(0xFF7C3AED)

/**
 * Proof and printing share amber, and any unlisted status gets the accent colour.
 */
internal fun statusColor(status: String) = when (status) {
    "received" -> RecordPalette.green
    "ready" -> RecordPalette.blue
    "cancelled" -> RecordPalette.slate
    "printing", "proof" -> RecordPalette.amber
    else -> printAccent
}

@Composable
fun PrintOrdersScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // canCreate is false when there is no signed-in user.
    RecordModulePage(
        graph = graph,
        user = user,
        title = "طلبات الطباعة",
        tabs = listOf(RecordTab("DesignPrintOrders", "طلبات الطباعة", Icons.Default.LocalPrintshop)),
        module = PrintOrdersModule,
        canManage = user != null,
        onBack = onBack,
    )
}
