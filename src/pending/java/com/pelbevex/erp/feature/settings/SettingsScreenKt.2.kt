/*
 * Renders two cards inside the caller's column: an AI section with one choice row, and a system
 * section of link rows separated by thin dividers. This code does no navigation itself; each link
 * hands its click to a callback the caller supplies. Choosing the AI row writes the mode into the
 * caller-owned state and starts a sync job on the caller's coroutine scope through the app graph.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AiMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the general settings page: the AI mode choice and the links to the system pages.
@Composable
internal fun ColumnScope.settingsGeneralContent(
    aiMode: MutableState<AiMode>,
    graph: AppGraph,
    scope: CoroutineScope,
    onSubscription: () -> Unit,
    onPaymentDevices: () -> Unit,
    onPosPolicy: () -> Unit,
    onOnlineStoreSettings: () -> Unit,
    onStorePlatformAdmin: () -> Unit,
    onParity: () -> Unit,
) {
    SettingsSectionTitle("الذكاء الاصطناعي")
    SettingsCard {
        // The selected flag is the constant true, so this row always shows as selected.
        SettingsChoiceRow(
            "Orvale AI · يعمل على خادمك",
            true,
            remember<() -> Unit>(scope, graph) {
                {
                    // The mode is written before the sync starts, so the sync job is launched only
                    // after the new value is already in the state.
                    aiMode.value = AiMode.PELBEVEX_PRIVATE
                    // The sync runs as a coroutine in the caller's scope. It does not block the
                    // click handler, and it is cancelled along with that scope.
                    scope.launch { graph.aiSyncEngine.syncIfOnline() }
                }
            },
        )
    }
    SettingsSectionTitle("النظام")
    SettingsCard {
        // Each link row passes its callback through unchanged, so changing a destination means
        // changing the caller's lambda, not this function.
        CompactLinkRow(
            title = "الاشتراك والمنصة",
            subtitle = "الحالة والأدوار وخصائص الحساب",
            icon = Icons.Default.WorkspacePremium,
            onClick = onSubscription,
        )
        SettingsThinDivider()
        CompactLinkRow(
            title = "مزودو الدفع",
            subtitle = "إعدادات مزودي وأجهزة الدفع",
            icon = Icons.Default.CreditCard,
            onClick = onPaymentDevices,
        )
        SettingsThinDivider()
        CompactLinkRow(
            title = "سياسة نقطة البيع",
            subtitle = "الخصم والضريبة والدفع",
            icon = Icons.Default.PointOfSale,
            onClick = onPosPolicy,
        )
        SettingsThinDivider()
        CompactLinkRow(
            title = "إعدادات المتجر",
            subtitle = "إدارة البيع والعروض والدفع والتوصيل",
            icon = Icons.Default.Storefront,
            onClick = onOnlineStoreSettings,
        )
        SettingsThinDivider()
        CompactLinkRow(
            title = "تهيئة متاجر العملاء",
            subtitle = "إدارة هوية وربط المتاجر",
            icon = Icons.Default.AdminPanelSettings,
            onClick = onStorePlatformAdmin,
        )
        SettingsThinDivider()
        SettingsThinDivider()
        CompactLinkRow(
            title = "حالة التكافؤ",
            subtitle = "Android Native والتكاملات",
            icon = Icons.Default.FactCheck,
            onClick = onParity,
        )
    }
}
