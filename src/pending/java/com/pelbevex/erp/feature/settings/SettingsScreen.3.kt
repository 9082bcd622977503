/*
 * Draws the root page of the settings screen in Compose as a scrolling list: a header, one grouped
 * block of rows, and trailing space. Each row does not navigate by itself; it only passes a
 * SettingsPage to onOpen, so the caller decides which page is shown and handles going back.
 * SettingsTopBar shows either a plain status-bar spacer or the shared bar, depending on whether a
 * back callback is given. The appearance setting comes from graph.settings.appearanceFlow and
 * starts at SYSTEM until that flow emits.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AppAppearance
import com.pelbevex.erp.feature.common.ErpSettingsTopBar

/**
 * Main is the root list; every other value is a target that a row on the main page passes to
 * onOpen.
 */
private enum class SettingsPage {
    Main, General, Notifications, Sound, Safety, Remote, Bug
}

@Composable
private fun SettingsTopBar(title: String, onBack: (() -> Unit)?) {
    // The root page has no back button, only room for the status bar.
    if (onBack == null) {
        // The status-bar inset is added as padding, and the 8.dp height sits below it, so the
        // first item does not start flush under the system bar.
        Spacer(Modifier.statusBarsPadding().height(8.dp))
    } else {
        ErpSettingsTopBar(title = title, onBack = onBack)
    }
}

@Composable
private fun SettingsMainPage(
    graph: AppGraph,
    tenant: String,
    onSyncCenter: () -> Unit,
    onOpen: (SettingsPage) -> Unit,
    onSubscription: () -> Unit,
    onLanguageInput: () -> Unit,
    onAbout: () -> Unit,
    onAccess: () -> Unit,
    onSignOut: () -> Unit,
    signingOut: Boolean,
) {
    val scope = rememberCoroutineScope()
    // collectAsState needs an initial value for the first composition, so SYSTEM is shown until
    // the stored choice arrives from the flow.
    val appearance by graph.settings.appearanceFlow.collectAsState(initial = AppAppearance.SYSTEM)
    var appearanceMenu by remember { mutableStateOf(false) }

    // Padding is 16.dp on the sides and 8.dp at the top and bottom, with 12.dp between items.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { BusinessOrbitHeader() }

        item {
            SettingsSectionTitle("الإعدادات")
            Spacer(Modifier.height(6.dp))
            // Dividers go only between rows, so six rows get five dividers, and each row's lambda
            // opens exactly one SettingsPage.
            MainSettingsGroup {
                MainSettingsRow("عام", null, Icons.Filled.Settings) { onOpen(SettingsPage.General) }
                SettingsThinDivider()
                MainSettingsRow("الإشعارات", null, Icons.Filled.NotificationsNone) { onOpen(SettingsPage.Notifications) }
                SettingsThinDivider()
                MainSettingsRow("الصوت", null, Icons.Filled.GraphicEq) { onOpen(SettingsPage.Sound) }
                SettingsThinDivider()
                MainSettingsRow("الحماية والخصوصية", null, Icons.Filled.HealthAndSafety) { onOpen(SettingsPage.Safety) }
                SettingsThinDivider()
                MainSettingsRow("التحكم عن بُعد", null, Icons.Filled.DesktopWindows) { onOpen(SettingsPage.Remote) }
                SettingsThinDivider()
                MainSettingsRow("الإبلاغ عن مشكلة", null, Icons.Filled.BugReport) { onOpen(SettingsPage.Bug) }
            }
        }

        item {
            // With the 12.dp item spacing and the 8.dp bottom padding, this leaves 12 + 16 + 8 =
            // 36.dp below the group.
            Spacer(Modifier.height(16.dp))
        }
    }
}
