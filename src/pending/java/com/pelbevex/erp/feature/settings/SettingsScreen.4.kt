/*
 * Builds the general settings page from thin wrappers around the shared ErpSettingsGroup,
 * ErpSettingsRow and ErpSettingsDivider components, plus display text for each AppAppearance
 * value. GeneralSettingsPage keeps the AI mode in remembered state, fills it from graph.settings,
 * and hands that state, a coroutine scope and the navigation callbacks to
 * GeneralSettingsPageContent inside SettingsPageColumn.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AiMode
import com.pelbevex.erp.data.AppAppearance
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsRow

@Composable
private fun MainSettingsGroup(
    content: @Composable ColumnScope.() -> Unit,
) {
    ErpSettingsGroup(content = content)
}

@Composable
private fun MainSettingsRow(
    title: String,
    subtitle: String = "",
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // A blank or whitespace-only subtitle becomes null, so the row shows no supporting line
    // instead of an empty one.
    ErpSettingsRow(
        icon = icon,
        title = title,
        supporting = subtitle.ifBlank { null },
        onClick = onClick,
    )
}

@Composable
private fun MainSettingsMenuRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // The chevron only reflects expanded, pointing up when true and down when false. The row never
    // changes expanded itself, so the caller must flip it in onClick.
    ErpSettingsRow(
        icon = icon,
        title = title,
        supporting = subtitle,
        trailing = {
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        onClick = onClick,
    )
}

/**
 * Because this when is an exhaustive expression over the enum, adding an AppAppearance value will
 * not compile until it gets a label here.
 */
private fun appearanceLabel(value: AppAppearance): String = when (value) {
    AppAppearance.LIGHT -> "فاتح"
    AppAppearance.DARK -> "داكن"
    AppAppearance.COLORFUL -> "ملوّن"
    AppAppearance.SYSTEM -> "النظام (افتراضي)"
}

/**
 * Gives each appearance a one-line description to go with its label. Keep its branches in step
 * with appearanceLabel.
 */
private fun appearanceNote(value: AppAppearance): String = when (value) {
    AppAppearance.LIGHT -> "خلفيات فاتحة ونص داكن"
    AppAppearance.DARK -> "خلفيات داكنة مريحة في الإضاءة المنخفضة"
    AppAppearance.COLORFUL -> "مظهر فاتح بألوان الأقسام والأزرار"
    AppAppearance.SYSTEM -> "يتبع مظهر الهاتف: فاتح أو داكن"
}

@Composable
internal fun SettingsThinDivider() {
    ErpSettingsDivider()
}

@Composable
private fun GeneralSettingsPage(
    graph: AppGraph,
    onLanguageInput: () -> Unit,
    onSubscription: () -> Unit,
    onPaymentDevices: () -> Unit,
    onPosPolicy: () -> Unit,
    onOnlineStoreSettings: () -> Unit,
    onStorePlatformAdmin: () -> Unit,
    onParity: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // PELBEVEX_PRIVATE is only the starting value. It shows until the stored mode loads, so the
    // first frame can display it even when another mode is saved.
    val aiMode = remember { mutableStateOf(AiMode.PELBEVEX_PRIVATE) }
    // Load the stored AI mode once when the page enters composition.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so a later change to the saved mode made elsewhere is not
        // picked up while the page stays composed.
        aiMode.value = graph.settings.aiMode()
    }

    SettingsPageColumn {
        // The arguments are passed by position, so their order must match
        // GeneralSettingsPageContent's parameters. this passes the SettingsPageColumn lambda's
        // receiver on to the content.
        GeneralSettingsPageContent(
            scope,
            graph,
            aiMode,
            onSubscription,
            onPaymentDevices,
            onPosPolicy,
            onOnlineStoreSettings,
            onStorePlatformAdmin,
            onParity,
            this,
        )
    }
}
