/*
 * The account-settings text page of another build (Xero tools, presence, guides, account deletion):
 * nothing in this program calls it and the pieces it draws (SettingsHomePageContent,
 * SettingsWindowHeroLabel, SettingsWindowTitle, SettingsWindowDescription, SettingsInlineAction) stand
 * nowhere, so it is kept apart from SettingsScreen.kt.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.collectAsState
import com.pelbevex.erp.data.AppAppearance
import com.pelbevex.erp.feature.common.ErpSettingsTopBar
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelbevex.erp.data.AiMode
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Approval
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import com.pelbevex.erp.feature.common.ErpSettingsNote
import com.pelbevex.erp.feature.common.ErpSettingsSectionTitle
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import com.pelbevex.erp.feature.access.AccessScreen
import com.pelbevex.erp.feature.common.erpSettingsPageColor
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.ListItem

/**
 * Top-level settings page. It always shows the info window, then routes on title: the home
 * content, the security page, the safety page, or a generic card built from subtitle, description
 * and an optional action. graph reaches only the safety page, and onAppLock doubles as the
 * security callback on the home content.
 */
@Composable
private fun TextSettingsPage(
    title: String,
    subtitle: String,
    description: String,
    actionTitle: String? = null,
    xeroCallback: Boolean = false,
    onAction: (() -> Unit)? = null,
    graph: AppGraph,
    onCalendarPermissionCleared: (() -> Unit)? = null,
    onBack: () -> Unit,
    onNotifications: () -> Unit,
    onPresence: () -> Unit,
    onMyProfile: () -> Unit,
    onAppLock: () -> Unit,
    onUsers: () -> Unit,
    onGuide: (String) -> Unit,
    onDeleteAccount: () -> Unit,
    passwordSubtitle: String = "إضافة",
    authenticatorSubtitle: String = "غير مفعل",
    onOwnerApprovals: (() -> Unit)? = null,
) {
    // The info window and the routed content are siblings in this one column, so the routed page
    // always sits below the header; reordering these two calls reorders them on screen. The title
    // parameter is only used to choose a route and is never drawn. Subtitle and description are
    // read only in the generic branch.
    SettingsPageColumn {
        // Nothing passed to TextSettingsPage reaches this window. The hero, the title and both
        // description lines read the same on the home, security, safety and generic routes. A
        // header that depends on the page's title would need the parameters passed in here.
        SettingsInfoWindow {
            // The label text is the same literal that selects the home branch below. Routing reads
            // the title parameter, not this label, so changing one string does not change the
            // other's behaviour.
            SettingsWindowHeroLabel(
                icon = Icons.Filled.Settings,
                text = "الإعدادات"
            )
            // This heading is a fixed literal and does not depend on the title parameter. A caller
            // that passes a different title still sees this heading, with its own subtitle and
            // description only in the card below.
            SettingsWindowTitle("إعدادات الحساب")
            // The window's body is two separate description calls, drawn in the order written.
            // Merging them or swapping them changes how the text is split and ordered in the
            // header.
            SettingsWindowDescription("تحكم في التنبيهات والأمان وأدوات Xero وحذف الحساب من مكان واحد مرتب وواضح.")
            // The second description is also fixed. It sits last in the window, directly above
            // whichever branch the title selects.
            SettingsWindowDescription("كل خيار أدناه يفتح مباشرة ويعمل كرابط تطبيق مستمر.")
        }
        // Exact string match on title; a title that differs in any character, such as trailing
        // whitespace, falls through to the generic card.
        when (title) {
            "الإعدادات" -> SettingsHomePageContent(
                onNotifications = onNotifications,
                onPresence = onPresence,
                onMyProfile = onMyProfile,
                onSecurity = onAppLock,
                onUsers = onUsers,
                onGuide = onGuide,
                onDeleteAccount = onDeleteAccount,
                onOwnerApprovals = onOwnerApprovals,
            )
            "الأمان" -> SecuritySettingsPage(
                onAppLock = onAppLock,
                onUsers = onUsers,
            )
            "السلامة" -> SafetySettingsPage(graph = graph, onAppLock = onAppLock, onOwnerApprovals = onOwnerApprovals)
            else -> {
                // Generic card layout: subtitle (up to 2 lines), a divider, then the description
                // in bodyLarge allowing up to 8 lines.
                SettingsCard {
                    // The subtitle is the only text here given an explicit colour,
                    // onSurfaceVariant, on top of bodyMedium. The description below passes no
                    // colour, so it takes whatever AutoSizeBodyText uses when the colour argument
                    // is left out. Both texts share dimensions.pagePadding horizontally, which
                    // keeps their left and right edges aligned inside the card.
                    AutoSizeBodyText(
                        text = subtitle,
                        modifier = Modifier.padding(
                            horizontal = dimensions.pagePadding,
                            vertical = dimensions.spaceSm
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2
                    )
                    // This divider is drawn unconditionally in the generic branch, between
                    // subtitle and description. It does not depend on the action pair, unlike the
                    // divider further down.
                    SettingsThinDivider()
                    // The description uses dimensions.spaceMd for vertical padding where the
                    // subtitle uses spaceSm. Because it is passed as text, callers control its
                    // content entirely, and the line limit set here caps how much of it can show.
                    AutoSizeBodyText(
                        text = description,
                        modifier = Modifier.padding(
                            horizontal = dimensions.pagePadding,
                            vertical = dimensions.spaceMd
                        ),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 8
                    )
                    // The action appears only when both actionTitle and onAction are supplied;
                    // passing only one shows no action and no extra divider. The boolean flag is
                    // passed on as tertiary.
                    if (actionTitle != null && onAction != null) {
                        // The second divider lives inside the condition, so the card has one
                        // divider without an action and two with one. For example, actionTitle set
                        // but onAction left as null gives one divider and no action row.
                        SettingsThinDivider()
                        // onAction can be passed straight to onClick because it is a parameter,
                        // which Kotlin smart-casts to non-null inside the null check above.
                        // xeroCallback defaults to false, so the action is non-tertiary unless a
                        // caller sets it explicitly.
                        SettingsInlineAction(
                            title = actionTitle,
                            tertiary = xeroCallback,
                            onClick = onAction
                        )
                    }
                }
            }
        }
    }
}
