/*
 * Private composable helpers build a settings page from the shared ErpSettings components.
 * SettingsPageColumn gives the page a scrolling, padded column, and SettingsCard,
 * SettingsSectionTitle and SettingsDescription pass straight through to the group, title and note
 * components. The row helpers each call ErpSettingsRow with one fixed shape: icon and link, plain
 * value, switch, or radio choice. They hold no state: checked and selected values come from the
 * caller, and each change goes back through the callbacks.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsNote
import com.pelbevex.erp.feature.common.ErpSettingsRow
import com.pelbevex.erp.feature.common.ErpSettingsSectionTitle

/**
 * Padding is applied after verticalScroll, so it lies inside the scrolled content and moves with
 * it. Children are spaced 8dp apart.
 */
@Composable
private fun SettingsPageColumn(
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    ErpSettingsGroup(content = content)
}

@Composable
private fun SettingsSectionTitle(text: String) {
    ErpSettingsSectionTitle(text)
}

@Composable
private fun SettingsDescription(text: String) {
    ErpSettingsNote(text)
}

@Composable
private fun CompactLinkRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // ifBlank turns an empty or whitespace-only subtitle, such as "  ", into null, so no blank
    // text is passed to the row.
    ErpSettingsRow(
        icon = icon,
        title = title,
        subtitle = subtitle.ifBlank { null },
        onClick = onClick
    )
}

@Composable
private fun ScreenshotValueRow(
    title: String,
    value: String,
    onClick: () -> Unit
) {
    // This row has no icon, and a blank value becomes null.
    ErpSettingsRow(
        icon = null,
        title = title,
        value = value.ifBlank { null },
        onClick = onClick
    )
}

@Composable
private fun ToggleSettingsRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // No onClick is passed to the row, so only the Switch handles taps and sends the new Boolean
    // to onCheckedChange.
    ErpSettingsRow(
        icon = null,
        title = title,
        subtitle = subtitle.ifBlank { null },
        trailing = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    )
}

@Composable
private fun SettingsChoiceRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The same onClick goes to both the RadioButton and the row, so tapping either one fires it
    // once.
    ErpSettingsRow(
        icon = null,
        title = title,
        trailing = {
            RadioButton(
                selected = selected,
                onClick = onClick
            )
        },
        onClick = onClick
    )
}
