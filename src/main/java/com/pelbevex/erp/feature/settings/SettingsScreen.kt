/*
 * Hosts a right-to-left settings flow that shows either an access view or the paged settings. It
 * keeps the current page, a transient status message and a sign-out flag here, and hands them to
 * settingsPages along with change callbacks. Navigation callbacks pass straight through. Back
 * presses return to the Main page before leaving. The access flag is checked before the back
 * handler and the permission launcher are set up.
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
import androidx.compose.material.icons.filled.Delete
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

@Composable
fun SettingsScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onSignedOut: () -> Unit,
    onUsers: () -> Unit,
    onAppLock: () -> Unit,
    onSync: () -> Unit,
    onBackups: () -> Unit,
    onLanguageInput: () -> Unit,
    onSubscription: () -> Unit,
    onOwnerApprovals: (() -> Unit)?,
    onPaymentDevices: () -> Unit,
    onPosPolicy: () -> Unit,
    onOnlineStoreSettings: () -> Unit,
    onStorePlatformAdmin: () -> Unit,
    onParity: () -> Unit,
    onAbout: () -> Unit,
    onOpenRoute: (String) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Page and access survive configuration changes and process recreation through
    // rememberSaveable, while message and signingOut reset whenever this composable is rebuilt
    // from scratch.
    val pageState = rememberSaveable { mutableStateOf(SettingsPage.Main) }
    var page by pageState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val signingOutState = remember { mutableStateOf(false) }
    val accessState = rememberSaveable { mutableStateOf(false) }
    var access by accessState

    // While access is true this returns early, so neither the back handler nor the launcher below
    // is registered; settingsContent's onClose clears the flag, which recomposes into the normal
    // pages.
    if (access) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            SettingsAccessContent(graph, accessState)
        }
        return
    }

    // Example: on a sub-page, Back only sets page to Main; a second Back, now on Main, calls
    // onBack.
    BackHandler {
        if (page != SettingsPage.Main) page = SettingsPage.Main else onBack()
    }

    // The result callback writes one of two status messages into message, chosen by whether the
    // permission was granted; the launcher itself goes down to settingsPages so a page can start
    // the request.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        message = if (granted) "تم تفعيل إشعارات Android" else "لم يُمنح إذن الإشعارات"
    }

    // Both branches wrap their content in the same RTL provider, so layout direction does not
    // change when switching between access and pages.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        SettingsScaffold(
            pageState, graph, user, onSync, onSubscription, onLanguageInput, onAbout, accessState, scope,
            onSignedOut, onPaymentDevices, onPosPolicy, onOnlineStoreSettings, onStorePlatformAdmin, onParity,
            context, notificationPermission, onAppLock, onOwnerApprovals, onUsers, onBackups, onOpenRoute,
            signingOutState, messageState,
        )
    }
}

/*
 * Shows the settings area by reading the current page from pageState and drawing the matching page
 * composable, then laying a message banner over it when messageState holds text. All state is
 * owned by the caller and passed in as MutableState objects: page, access flag, sign-out flag and
 * message. Pages report user actions back only through the callback parameters. Sign-out runs
 * through startSignOut, which launches signOutSteps on the caller's scope and hands it
 * signingOutState, so the main page's busy indicator follows that same flag.
 */
/**
 * Holds no state of its own: every value it reads comes from the hoisted MutableState parameters,
 * so it recomposes when the caller or a page changes them.
 */
@Composable
private fun SettingsScreenContent(
    graph: AppGraph,
    user: AuthUser?,
    onSync: () -> Unit,
    pageState: MutableState<SettingsPage>,
    onSubscription: () -> Unit,
    onLanguageInput: () -> Unit,
    onAbout: () -> Unit,
    accessState: MutableState<Boolean>,
    scope: CoroutineScope,
    onSignedOut: () -> Unit,
    onPaymentDevices: () -> Unit,
    onPosPolicy: () -> Unit,
    onOnlineStoreSettings: () -> Unit,
    onStorePlatformAdmin: () -> Unit,
    onParity: () -> Unit,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    onAppLock: () -> Unit,
    onOwnerApprovals: (() -> Unit)?,
    onUsers: () -> Unit,
    onBackups: () -> Unit,
    onOpenRoute: (String) -> Unit,
    signingOutState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    pad: PaddingValues,
) {
    // Applying pad keeps pages inside the caller's insets, and the Box lets the banner below
    // overlap the page instead of pushing it down.
    Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
        when (settingsPageOf(pageState)) {
            // A null user gives tenantId "", and onAccess becomes null unless tenantId is
            // non-blank, so without a tenant the main page gets no access action; with tenant
            // "t1", tapping it sets accessState to true.
            SettingsPage.Main -> SettingsMainPage(
                graph = graph,
                tenant = user?.tenantId.orEmpty(),
                onSyncCenter = onSync,
                onOpen = { setSettingsPage(pageState, it) },
                onSubscription = onSubscription,
                onLanguageInput = onLanguageInput,
                onAbout = onAbout,
                onAccess = user?.tenantId?.takeIf { it.isNotBlank() }?.let { { setAccessFlag(accessState, true) } },
                onSignOut = { startSignOut(scope, signingOutState, graph, onSignedOut) },
                signingOut = isSigningOut(signingOutState),
            )
            SettingsPage.General -> GeneralSettingsPage(
                graph = graph,
                onLanguageInput = onLanguageInput,
                onSubscription = onSubscription,
                onPaymentDevices = onPaymentDevices,
                onPosPolicy = onPosPolicy,
                onOnlineStoreSettings = onOnlineStoreSettings,
                onStorePlatformAdmin = onStorePlatformAdmin,
                onParity = onParity,
            )
            SettingsPage.Notifications -> {
                // The notification permission is only requested at runtime from API 33, so older
                // devices always get false here. The check is a direct call rather than a State
                // read, so its result changes only when this branch recomposes.
                val missing = Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                NotificationsSettingsPage(
                    graph = graph,
                    androidPermissionMissing = missing,
                    onRequestPermission = remember(notificationPermission) {
                        { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
                    },
                )
            }
            SettingsPage.Sound -> VoiceSettingsPage(graph)
            SettingsPage.Safety -> SafetySettingsPage(graph, onAppLock, onOwnerApprovals)
            SettingsPage.Security -> SecuritySettingsPage(
                graph = graph,
                onAppLock = onAppLock,
                onUsers = onUsers,
                onSignedOut = onSignedOut,
            )
            SettingsPage.Remote -> RemoteSettingsPage(graph, onSync, onUsers)
            SettingsPage.Storage -> StorageSettingsPage(graph, onBackups, onOpenRoute)
            SettingsPage.Data -> DataSettingsPage(graph, onSync)
            SettingsPage.Bug -> BugReportSettingsPage(onParity)
            // Incident management is allowed for a tenant owner, a system owner or a holder of
            // "CanManageSettings"; a null user yields false for all three.
            SettingsPage.Activity -> ActivitySettingsPage(
                graph = graph,
                tenant = user?.tenantId.orEmpty(),
                canEditChart = user?.isTenantOwner == true || user?.isSystemOwner == true || "CanManageSettings" in user?.permissions.orEmpty(),
                onOpenRoute = onOpenRoute,
            )
        }
        // The banner is drawn after the page, so it sits on top at the bottom; nothing is shown
        // while settingsMessage returns null.
        settingsMessage(messageState)?.let { message ->
            Surface(
                Modifier.align(Alignment.BottomCenter).padding(14.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.inverseSurface,
                tonalElevation = 4.dp,
            ) {
                Text(
                    message,
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.inverseOnSurface,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// Ignores repeated taps while a sign-out is already running.
private fun startSignOut(
    scope: CoroutineScope,
    signingOutState: MutableState<Boolean>,
    graph: AppGraph,
    onSignedOut: () -> Unit,
) {
    if (!isSigningOut(signingOutState)) {
        // The coroutine lives in the caller's scope, so cancelling that scope also cancels a
        // sign-out in progress.
        scope.launch { signOutSteps(graph, onSignedOut, signingOutState) }
    }
}

/*
 * Draws the root page of the settings screen in Compose as a scrolling list: a header, one grouped
 * block of rows, and trailing space. Each row does not navigate by itself; it only passes a
 * SettingsPage to onOpen, so the caller decides which page is shown and handles going back.
 * SettingsTopBar shows either a plain status-bar spacer or the shared bar, depending on whether a
 * back callback is given. The appearance setting comes from graph.settings.appearanceFlow and
 * starts at SYSTEM until that flow emits.
 */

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
    onAccess: (() -> Unit)?,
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

        item { SettingsSyncCard(graph, tenant, onSyncCenter) }

        item {
            MainSettingsGroup {
                Box {
                    MainSettingsMenuRow("المظهر", appearanceLabel(appearance), Icons.Filled.Palette, appearanceMenu) { appearanceMenu = !appearanceMenu }
                    DropdownMenu(appearanceMenu, { appearanceMenu = false }) {
                        AppAppearance.entries.forEach { a ->
                            DropdownMenuItem(text = { Text(appearanceLabel(a)) }, onClick = {
                                appearanceMenu = false
                                scope.launch { graph.settings.setAppearance(a) }
                            })
                        }
                    }
                }
                SettingsThinDivider()
                MainSettingsRow("اللغة", null, Icons.Filled.Language, onLanguageInput)
                SettingsThinDivider()
                MainSettingsRow("الأمان وتسجيل الدخول", null, Icons.Filled.Lock) { onOpen(SettingsPage.Security) }
                SettingsThinDivider()
                MainSettingsRow("التخزين والنسخ الاحتياطي", null, Icons.Filled.Storage) { onOpen(SettingsPage.Storage) }
                SettingsThinDivider()
                MainSettingsRow("البيانات والمزامنة", null, Icons.Filled.Sync) { onOpen(SettingsPage.Data) }
                SettingsThinDivider()
                MainSettingsRow("نشاط الشركة", null, Icons.Filled.Business) { onOpen(SettingsPage.Activity) }
                SettingsThinDivider()
                MainSettingsRow("الاشتراك والمنصة", null, Icons.Filled.WorkspacePremium, onSubscription)
                if (onAccess != null) {
                    SettingsThinDivider()
                    MainSettingsRow("المستخدمون والوصول", null, Icons.Filled.Group, onAccess)
                }
                SettingsThinDivider()
                MainSettingsRow("حول التطبيق", null, Icons.Filled.Info, onAbout)
                SettingsThinDivider()
                MainSettingsRow(if (signingOut) "جاري تسجيل الخروج…" else "تسجيل الخروج", null, Icons.Filled.Logout, onSignOut)
            }
        }

        item {
            // With the 12.dp item spacing and the 8.dp bottom padding, this leaves 12 + 16 + 8 =
            // 36.dp below the group.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/*
 * Builds the general settings page from thin wrappers around the shared ErpSettingsGroup,
 * ErpSettingsRow and ErpSettingsDivider components, plus display text for each AppAppearance
 * value. GeneralSettingsPage keeps the AI mode in remembered state, fills it from graph.settings,
 * and hands that state, a coroutine scope and the navigation callbacks to
 * GeneralSettingsPageContent inside SettingsPageColumn.
 */
@Composable
private fun MainSettingsGroup(
    content: @Composable ColumnScope.() -> Unit,
) {
    ErpSettingsGroup(content = content)
}

@Composable
private fun MainSettingsRow(
    title: String,
    subtitle: String? = "",
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // A blank or whitespace-only subtitle becomes null, so the row shows no supporting line
    // instead of an empty one.
    ErpSettingsRow(
        icon = icon,
        title = title,
        subtitle = subtitle?.ifBlank { null },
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
        subtitle = subtitle,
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
        settingsGeneralContent(
            aiMode,
            graph,
            scope,
            onSubscription,
            onPaymentDevices,
            onPosPolicy,
            onOnlineStoreSettings,
            onStorePlatformAdmin,
            onParity,
        )
    }
}

/*
 * Builds one toggle row per notification category for a settings list, passing a label and the
 * flag read through a per-category isXEnabled helper to NotificationStatusRow. A toggle hands the
 * new value to graph.updateNotifications in a coroutine on the given scope. As LazyItemScope
 * extensions, these rows can only be called inside a lazy list item.
 */
// Notification settings rows: each row reads one notification flag and saves changes to it.
@Composable
private fun LazyItemScope.ResponsesStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, responses: androidx.compose.runtime.State<Boolean>) {
    // The lambda gets the current notification settings and returns a copy with only responses
    // changed, so the other flags keep their values. Launching on scope lets the toggle callback
    // return without waiting for the update.
    NotificationStatusRow("الاستجابات", responses.value) { enabled -> scope.launch { applyNotificationResponses(graph, enabled) } }
}

@Composable
private fun LazyItemScope.UsageStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, usage: androidx.compose.runtime.State<Boolean>) {
    // The label, the isUsageEnabled reader and the copied usage field must all name the same
    // category, or a toggle would save a different flag than the one shown.
    NotificationStatusRow("الاستخدام", usage.value) { enabled -> scope.launch { applyNotificationUsage(graph, enabled) } }
}

@Composable
private fun LazyItemScope.MarketingStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, marketing: androidx.compose.runtime.State<Boolean>) {
    NotificationStatusRow("التسويق", marketing.value) { enabled -> scope.launch { applyNotificationMarketing(graph, enabled) } }
}

@Composable
private fun LazyItemScope.GroupChatsStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, groupChats: androidx.compose.runtime.State<Boolean>) {
    // Each toggle starts its own coroutine, so several quick switches issue several separate
    // updates.
    NotificationStatusRow("الدردشات الجماعية", groupChats.value) { enabled -> scope.launch { applyNotificationGroupChats(graph, enabled) } }
}

@Composable
private fun LazyItemScope.HealthStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, health: androidx.compose.runtime.State<Boolean>) {
    NotificationStatusRow("الصحة", health.value) { enabled -> scope.launch { applyNotificationHealth(graph, enabled) } }
}

@Composable
private fun LazyItemScope.ProjectsStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, projects: androidx.compose.runtime.State<Boolean>) {
    NotificationStatusRow("المشروعات", projects.value) { enabled -> scope.launch { setNotificationProjects(graph, enabled) } }
}

@Composable
private fun LazyItemScope.TasksStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, tasks: androidx.compose.runtime.State<Boolean>) {
    NotificationStatusRow("المهام", tasks.value) { enabled -> scope.launch { setNotificationTasks(graph, enabled) } }
}

@Composable
private fun LazyItemScope.CustomModelsStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, customModels: androidx.compose.runtime.State<Boolean>) {
    // A new category follows this shape: a label, its own reader and its own copied field.
    NotificationStatusRow("نماذج مخصصة", customModels.value) { enabled -> scope.launch { applyNotificationCustomModels(graph, enabled) } }
}

/*
 * Builds two settings UI pieces: a tappable title row with a status label, and a security page of
 * three tappable entries. The row holds no state of its own, so each tap only reports the inverted
 * flag through onChange, and the caller must pass the new value back in. The security page keeps a
 * remembered flag that shows the password dialog.
 */
@Composable
private fun NotificationStatusRow(title: String, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the tap target, and it reports !enabled, so two quick taps before
    // recomposition both send the same value.
    Row(
        Modifier.fillMaxWidth().height(58.dp).clickable { onChange(!enabled) }.padding(horizontal = 8.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // Weight 1f lets the title fill the leftover width, which pushes the status label to the
        // row's end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontSize = 15.sp)
        // The label is picked only from enabled, so it shows the last value the caller passed in,
        // not a pending change.
        Text(
            if (enabled) "مفعل" else "موقف",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            fontSize = 14.sp
        )
    }
}

@Composable
private fun SecuritySettingsPage(graph: AppGraph, onAppLock: () -> Unit, onUsers: () -> Unit, onSignedOut: () -> Unit) {
    // remember keeps the flag across recompositions but not across configuration changes, so the
    // dialog closes on rotation.
    val passwordDialog = remember { mutableStateOf(false) }
    if (passwordDialog.value) {
        // Dismissing the dialog clears the flag, and onSignedOut passes straight through for the
        // dialog to call.
        AccountPasswordDialog(graph, { passwordDialog.value = false }, onSignedOut)
    }
    // Each entry pads its own clickable area vertically, so the touch target is larger than the
    // text.
    SettingsPageColumn(PaddingValues(16.dp, 2.dp)) {
        Text(
            "قفل التطبيق",
            Modifier.fillMaxWidth().clickable { onAppLock() }.padding(vertical = 12.dp)
        )
        Text(
            "كلمة المرور",
            Modifier.fillMaxWidth().clickable { passwordDialog.value = true }.padding(vertical = 12.dp)
        )
        Text(
            "المستخدمون",
            Modifier.fillMaxWidth().clickable { onUsers() }.padding(vertical = 12.dp)
        )
    }
}

/*
 * Builds the account settings UI in Jetpack Compose from small private cards, rows and page
 * layouts. TextSettingsPage is the entry point: it always draws a gradient info window, then
 * chooses the body by matching its title string against three known titles, falling back to a
 * generic card for any other title. Row helpers hold no data of their own and only pass taps up
 * through the lambdas they receive. Colors come from settingsColors() and spacing from dimensions,
 * both read on each composition, so theme changes reach every helper without extra wiring.
 */




/**
 * Standalone tappable tile with a tinted icon badge, a bold title and a softer subtitle. The
 * subtitle reuses the title color at 82% alpha instead of a separate muted color.
 */
@Composable
private fun SettingsTextRow(
    icon: ImageVector,
    iconTint: Color,
    iconBackground: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    val colors = settingsColors()

    // Passing onClick to Surface makes the whole tile one clickable element, clipped to the medium
    // shape.
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.medium,
        color = colors.card,
        tonalElevation = 1.dp,
        shadowElevation = 0.dp,
        modifier = Modifier.fillMaxWidth()
    ) {
        // defaultMinSize keeps the tile at least one touch target tall even when title and
        // subtitle are each a single short line.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = dimensions.touchTarget)
                .padding(
                    start = dimensions.spaceSm,
                    end = dimensions.spaceMd,
                    top = dimensions.spaceSm,
                    bottom = dimensions.spaceSm
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
        ) {
            // Fixed 34dp badge; the icon inside is padded by spaceSm on every side, so the glyph
            // shrinks as that spacing grows.
            Surface(
                shape = RoundedCornerShape(dimensions.smallRadius),
                color = iconBackground,
                modifier = Modifier.size(34.dp)
            ) {
                // contentDescription is null because the title text beside it already describes
                // the row for screen readers.
                Icon(
                    icon,
                    contentDescription = null,
                    tint = iconTint,
                    modifier = Modifier.padding(dimensions.spaceSm)
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                AutoSizeBodyText(
                    text = title,
                    color = colors.text,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    emphasized = true
                )
                AutoSizeBodyText(
                    text = subtitle,
                    color = colors.text.copy(alpha = 0.82f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Thin pass-through to SettingsLinkRow with the same arguments, so both draw the same row.
 */
@Composable
private fun SettingsLink(
    icon: ImageVector,
    iconTint: Color,
    iconBackground: Color,
    title: String,
    onClick: (() -> Unit)
) {
    SettingsLinkRow(
        icon = icon,
        iconTint = iconTint,
        iconBackground = iconBackground,
        title = title,
        onClick = onClick
    )
}

/**
 * Full-width link row with an icon badge and a bold title, drawn flat so it blends into the
 * enclosing card.
 */
@Composable
private fun SettingsLinkRow(
    icon: ImageVector,
    iconTint: Color,
    iconBackground: Color,
    title: String,
    onClick: () -> Unit
) {
    val colors = settingsColors()

    // The minimum height is the touch target plus spaceXXs; for example, if touchTarget were 48dp
    // and spaceXXs 2dp, the row would be at least 50dp tall before vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(
                minHeight = dimensions.touchTarget + dimensions.spaceXXs
            )
            .padding(
                horizontal = dimensions.pagePadding,
                vertical = dimensions.spaceXs
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
    ) {
        // Here the tint comes from contentColor on the Surface, which the Icon inherits because it
        // sets no tint of its own.
        Surface(
            shape = RoundedCornerShape(dimensions.smallRadius),
            color = iconBackground,
            contentColor = iconTint,
            modifier = Modifier.size(34.dp)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.padding(dimensions.spaceSm)
            )
        }
        AutoSizeBodyText(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.text,
            maxLines = 2,
            emphasized = true
        )
    }
}



/**
 * Hero-style card that fills its column over a vertical gradient, used as the header of the
 * top-level page.
 */
@Composable
private fun SettingsInfoWindow(
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = settingsColors()
    // Light mode goes from heroEnd at 34% alpha to heroStart at 22%, a faint wash; dark mode uses
    // both colors fully opaque and in the opposite order.
    val infoGradient = if (colors.isLightMode) {
        Brush.verticalGradient(listOf(colors.heroEnd.copy(alpha = 0.34f), colors.heroStart.copy(alpha = 0.22f)))
    } else {
        Brush.verticalGradient(listOf(colors.heroStart, colors.heroEnd))
    }
    // The Surface color is transparent so the gradient Box inside shows through, while the Surface
    // still supplies the rounded clip, border and 4dp shadow.
    Surface(
        shape = RoundedCornerShape(dimensions.cardRadius),
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, colors.border),
        modifier = Modifier.fillMaxWidth()
    ) {
        Box(
            modifier = Modifier.background(infoGradient)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                content = content
            )
        }
    }
}


/**
 * Security page made of labeled sections, each a one-row card with an optional muted explanation
 * below it. The values shown in the rows are fixed literals in this code, not read from account
 * data.
 */
@Composable
private fun SecuritySettingsPage(
    onAppLock: () -> Unit,
    onUsers: () -> Unit
) {
    // remember keeps this flag across recompositions; it starts false each time the page enters
    // composition and is set to true by the password row.
    var passwordDialog by remember { mutableStateOf(false) }

    SettingsPageColumn {
        SettingsSectionTitle("تسجيل الدخول")
        SettingsCard {
            // The passkeys, authenticator and advanced rows all invoke onAppLock, so they lead to
            // the same destination.
            ScreenshotValueRow(
                title = "مفاتيح الأمان ومفاتيح المرور",
                value = "إضافة",
                onClick = onAppLock
            )
        }
        SettingsDescription("استخدم مفاتيح المرور أو مفاتيح الأمان المادية لتسجيل الدخول. تتوفر هذه الطرق وفق إعدادات Android والجهاز.")
        SettingsSectionTitle("المصادقة متعددة العوامل")
        SettingsCard {
            ScreenshotValueRow(
                title = "تطبيق المصادقة",
                value = "غير مفعل",
                onClick = onAppLock
            )
        }
        SettingsDescription("تتطلب اجتياز اختبار أمان إضافي عند تسجيل الدخول. إذا لم تتمكن من اجتياز الاختبار فسيكون لديك خيار استرداد حسابك.")
        SettingsCard {
            ScreenshotValueRow(
                title = "تغيير كلمة المرور",
                value = "حساب ERP الموحد",
                onClick = { passwordDialog = true }
            )
        }
        SettingsSectionTitle("الجلسات")
        // The session count shown is the literal "1"; tapping the row hands control to onUsers.
        SettingsCard {
            ScreenshotValueRow(
                title = "الجلسات النشطة",
                value = "1",
                onClick = onUsers
            )
        }
        SettingsDescription("اعرض جميع الأجهزة والجلسات التي تم منها الوصول إلى حسابك. يمكنك مراجعة الجلسات النشطة وإزالة الأجهزة الموثوق بها أو استخدام تسجيل الخروج من الكل لإنهاء الجلسات.")
        SettingsSectionTitle("الأمان المتقدم")
        // An empty value string leaves the right side of this row blank, so only the title shows.
        SettingsCard {
            ScreenshotValueRow(
                title = "أمان الحساب المتقدم",
                value = "",
                onClick = onAppLock
            )
        }
    }
}

/**
 * Safety page with one card: the app lock row always, and the owner approvals row only when a
 * callback is given.
 */
@Composable
private fun SafetySettingsPage(
    graph: AppGraph,
    onAppLock: () -> Unit,
    onOwnerApprovals: (() -> Unit)?
) {
    SettingsPageColumn {
        SettingsCard {
            CompactLinkRow(
                title = "قفل وحماية التطبيق",
                subtitle = "وجه Vantro أو البصمة أو رمز الجهاز",
                icon = Icons.Default.Fingerprint,
                onClick = onAppLock
            )
            // The divider sits inside the same null check as the approvals row, so when there is
            // no callback the card holds a single row and no trailing divider.
            if (onOwnerApprovals != null) {
                SettingsThinDivider()
                CompactLinkRow(
                    title = "اعتمادات المالك",
                    subtitle = "الطلبات الحساسة التي تحتاج اعتمادًا",
                    icon = Icons.Default.Approval,
                    onClick = onOwnerApprovals
                )
            }
        }
    }
}


/*
 * Two private settings pages lay out rows in a shared page column and card, binding each toggle to
 * a flag kept in graph.settings and linking to other screens through callbacks from the caller.
 * Each toggle reads its flag as Compose state and writes changes by launching the matching
 * settings setter in a coroutine, so the switch shows the new position only after the flow emits
 * the stored value. Navigation is left to the caller, which supplies onSync, onUsers and
 * onBackups.
 */
@Composable private fun RemoteSettingsPage(
    graph: AppGraph,
    onSync: () -> Unit,
    onUsers: () -> Unit
) {
    // The scope is tied to this composition, so a write still running is cancelled if the page
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Until the flow's first emission the toggle shows off, even when the stored value is true.
    val enabled by graph.settings.remoteControlFlow.collectAsState(initial = false)
    SettingsPageColumn {
        SettingsCard {
            // Remembering the callback, keyed on scope and graph, keeps the same lambda across
            // recompositions; a new one is built only when either key changes.
            ToggleSettingsRow(
                title = "السماح بالتحكم عن بُعد",
                subtitle = "يسمح باتصال إدارة CONTOSO فقط عند تفعيلك له وبوجود جلسة مصرح بها.",
                checked = enabled,
                onCheckedChange = remember(scope, graph) { { checked -> scope.launch { graph.settings.setRemoteControl(checked) } } }
            )
            SettingsThinDivider()
            CompactLinkRow(
                title = "مركز المزامنة",
                subtitle = "حالة الاتصال والبيانات المعلقة",
                icon = Icons.Default.Sync,
                onClick = onSync
            )
            SettingsThinDivider()
            CompactLinkRow(
                title = "الأجهزة والجلسات",
                subtitle = "مراجعة الأجهزة المتصلة والجلسات النشطة",
                icon = Icons.Default.Devices,
                onClick = onUsers
            )
        }
    }
}

/**
 * Built like RemoteSettingsPage: a backups link, the trash link (route "Trash"), then an
 * auto-cleanup toggle stored through graph.settings.
 */
@Composable private fun StorageSettingsPage(graph: AppGraph, onBackups: () -> Unit, onOpenRoute: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // As with remote control, this starts at false until the stored value arrives.
    val autoCleanup by graph.settings.storageAutoCleanupFlow.collectAsState(initial = false)
    SettingsPageColumn {
        SettingsCard {
            CompactLinkRow(
                title = "النسخ الاحتياطي والاستعادة",
                subtitle = "النسخ المشفرة وطلبات الاستعادة",
                icon = Icons.Default.Backup,
                onClick = onBackups
            )
            SettingsThinDivider()
            CompactLinkRow("سلة المحذوفات", "المحذوفات خلال 60 يومًا واستعادتها", Icons.Default.Delete) { onOpenRoute("Trash") }
            SettingsThinDivider()
            ToggleSettingsRow(
                title = "تنظيف الملفات المؤقتة تلقائيًا",
                subtitle = "يحذف الملفات المؤقتة فقط دون حذف بيانات ERP أو المرفقات المحفوظة.",
                checked = autoCleanup,
                onCheckedChange = remember(scope, graph) { { checked -> scope.launch { graph.settings.setStorageAutoCleanup(checked) } } }
            )
        }
    }
}

/*
 * Builds two private settings pages from shared settings layout helpers. The first shows a
 * diagnostics switch backed by a settings flow, plus a link out to sync. The second is a static
 * bug-report card whose only button hands control to the caller. Neither page navigates on its
 * own: the sync and parity actions are callbacks supplied by the host, and the switch's state
 * lives in the graph's settings rather than in the composable.
 */
@Composable
private fun DataSettingsPage(graph: AppGraph, onSync: () -> Unit) {
    // The scope is tied to this composition, so a write started from the toggle is cancelled if
    // the page leaves the composition.
    val scope = rememberCoroutineScope()
    // The value is false until the flow emits, so the switch can briefly show off even when
    // diagnostics are enabled.
    val diagnostics by graph.settings.dataDiagnosticsFlow.collectAsState(false)
    SettingsPageColumn {
        SettingsCard {
            // The switch keeps no local state of its own. It only launches the write, and the
            // checked value changes once the flow emits the new setting.
            ToggleSettingsRow(
                title = "بيانات التشخيص",
                subtitle = "يسمح بحفظ معلومات تقنية غير حساسة محليًا للمساعدة في تشخيص الأعطال.",
                checked = diagnostics,
                onCheckedChange = { enabled -> scope.launch { applyDataDiagnostics(graph, enabled) } },
            )
            SettingsThinDivider()
            CompactLinkRow("مركز المزامنة", "راجع البيانات المعلقة وحالة الربط", Icons.Default.Sync, onSync)
        }
        SettingsDescription("بيانات ERP الحساسة لا تُرسل إلى مزود خارجي عند استخدام مسار Northwind Secure AI.")
    }
}

@Composable
private fun BugReportSettingsPage(onParity: () -> Unit) {
    SettingsPageColumn {
        SettingsCard {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it and the title text carries the meaning.
            Icon(Icons.Default.BugReport, null, Modifier.size(28.dp))
            Text(
                "الإبلاغ عن خلل",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "قبل إرسال البلاغ يمكنك مراجعة حالة التكافؤ والتكاملات للتأكد من حالة الوحدة المتأثرة.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The button only invokes onParity; any checking happens in the caller.
            Button(onParity, Modifier.fillMaxWidth()) { Text("فحص التكاملات") }
        }
        }
    }
}

/*
 * Private composable helpers build a settings page from the shared ErpSettings components.
 * SettingsPageColumn gives the page a scrolling, padded column, and SettingsCard,
 * SettingsSectionTitle and SettingsDescription pass straight through to the group, title and note
 * components. The row helpers each call ErpSettingsRow with one fixed shape: icon and link, plain
 * value, switch, or radio choice. They hold no state: checked and selected values come from the
 * caller, and each change goes back through the callbacks.
 */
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

/*
 * Renders the settings screen's sync row, showing whether the device is online and the status text
 * the caller supplies. The refresh button starts a coroutine in the caller's scope that imports
 * tenant data through the graph's bootstrap and then reloads a snapshot from the repository. A
 * local refreshing flag shows a spinner in place of the button while that work runs.
 */
// Sync card row: the status icon, the title and status text, and either a
// refresh spinner or a resync button.
@Composable
private fun SettingsSyncCard(
    online: Boolean,
    syncStatus: String,
    tenantSlug: String,
    scope: CoroutineScope,
    graph: AppGraph,
) {
    // Remembered across recompositions, and true from a tap until the finally block ends; while it
    // is true the button is not shown, so this card cannot start a second import during the first.
    var refreshing by remember { mutableStateOf(false) }
    // Null until the first refresh finishes, then replaced after every attempt, whether the import
    // succeeded or failed.
    var snapshot by remember { mutableStateOf<Any?>(null) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Status icon
        Surface(
            shape = CircleShape,
            color = if (online)
                MaterialTheme.colorScheme.secondaryContainer
            else
                MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.75f),
        ) {
            Box(modifier = Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = if (online) Icons.Filled.CloudDone else Icons.Filled.CloudOff,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (online)
                        MaterialTheme.colorScheme.onSecondaryContainer
                    else
                        MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }

        // Weight 1 gives the text column all the width left after the icon and the trailing
        // control, which pushes that control to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("المزامنة", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            // Capped at two lines, so a long status message cannot make the row any taller.
            Text(
                text = syncStatus,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.5.sp,
                maxLines = 2,
            )
        }

        if (refreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp).padding(end = 10.dp),
                strokeWidth = 2.dp,
            )
        } else {
            // Disabled when the tenant slug is empty or only whitespace, because the import is
            // keyed by that slug.
            IconButton(
                onClick = {
                    scope.launch {
                        // Set inside the coroutine, before the suspending import, so the spinner
                        // appears as soon as the work begins.
                        refreshing = true
                        try {
                            graph.nativeSyncRepository.flushPending(tenantSlug)
                        } catch (e: Exception) {
                            // Printed and not rethrown, so a failed import goes on to the finally
                            // block.
                            e.printStackTrace()
                        } finally {
                            // Runs after both a successful and a failed import, so the snapshot is
                            // reloaded and the spinner cleared in either case.
                            snapshot = graph.nativeSyncRepository.cachedSnapshot(tenantSlug)
                            refreshing = false
                        }
                    }
                },
                enabled = tenantSlug.isNotBlank(),
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = "إعادة المزامنة")
            }
        }
    }
}

/*
 * Reloads the sync snapshot for a tenant in a coroutine, writing the result into Compose state and
 * holding a refreshing flag up while the load runs.
 */
// Refresh action of the sync card: starts a background reload of the sync snapshot,
// but only once a tenant is set.
private fun refreshSyncCard(
    tenant: String,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    graph: AppGraph,
    snapshot: MutableState<NativeErpSnapshot?>,
) {
    if (!tenant.isBlank()) {
        scope.launch {
            refreshing.value = true
            try {
                snapshot.value = graph.nativeSyncRepository.cachedSnapshot(tenant)
            } finally {
                // Clearing the flag in finally means a failed load still ends the refreshing
                // state, and the snapshot keeps its previous value.
                refreshing.value = false
            }
        }
    }
}

/*
 * Runs the settings area through MutableState holders that the caller owns: pageState picks the
 * current SettingsPage, and accessState opens or closes the access page. SettingsScaffold reads
 * the page to set the top bar's title and back action. It then passes every callback, every state
 * holder and the scaffold padding to SettingsScreenContent. Both back paths reset the page
 * straight to SettingsPage.Main, so going back never steps through earlier sub-pages.
 */
// Access page: leaving AccessScreen closes the access page again.
@Composable
private fun SettingsAccessContent(graph: AppGraph, accessState: MutableState<Boolean>) {
    // The delegate reads and writes accessState.value, so the assignment in the callback below
    // changes the caller's state and triggers recomposition.
    var access by accessState
    AccessScreen(graph) { access = false }
}

// Back from a sub-page returns to the settings home; back from the home leaves settings.
private fun handleSettingsBack(onBack: () -> Unit, pageState: MutableState<SettingsPage>) {
    var page by pageState
    // For example, on Main this calls onBack and leaves the page as it is; on any other page it
    // sets Main and does not call onBack.
    if (page == SettingsPage.Main) {
        onBack()
    } else {
        page = SettingsPage.Main
    }
}

// Settings scaffold: the top bar shows a back action only on sub-pages.
@Composable
private fun SettingsScaffold(
    pageState: MutableState<SettingsPage>,
    graph: AppGraph,
    user: AuthUser?,
    onSync: () -> Unit,
    onSubscription: () -> Unit,
    onLanguageInput: () -> Unit,
    onAbout: () -> Unit,
    accessState: MutableState<Boolean>,
    scope: CoroutineScope,
    onSignedOut: () -> Unit,
    onPaymentDevices: () -> Unit,
    onPosPolicy: () -> Unit,
    onOnlineStoreSettings: () -> Unit,
    onStorePlatformAdmin: () -> Unit,
    onParity: () -> Unit,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    onAppLock: () -> Unit,
    onOwnerApprovals: (() -> Unit)?,
    onUsers: () -> Unit,
    onBackups: () -> Unit,
    onOpenRoute: (String) -> Unit,
    signingOutState: MutableState<Boolean>,
    messageState: MutableState<String?>,
) {
    // Reading the page through the delegate during composition makes the top bar recompose when it
    // changes. The back lambda below writes Main through the same holder.
    var page by pageState
    Scaffold(
        topBar = {
            SettingsTopBar(
                page.title,
                if (page == SettingsPage.Main) null else { { page = SettingsPage.Main } },
            )
        },
        containerColor = erpSettingsPageColor(),
    ) { padding ->
        SettingsScreenContent(
            graph, user, onSync, pageState, onSubscription, onLanguageInput, onAbout,
            accessState, scope, onSignedOut, onPaymentDevices, onPosPolicy,
            onOnlineStoreSettings, onStorePlatformAdmin, onParity, context,
            notificationPermission, onAppLock, onOwnerApprovals, onUsers, onBackups,
            onOpenRoute, signingOutState, messageState, padding,
        )
    }
}

/*
 * Renders two cards inside the caller's column: an AI section with one choice row, and a system
 * section of link rows separated by thin dividers. This code does no navigation itself; each link
 * hands its click to a callback the caller supplies. Choosing the AI row writes the mode into the
 * caller-owned state and starts a sync job on the caller's coroutine scope through the app graph.
 */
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
                    scope.launch { applyAiMode(graph) }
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

/*
 * Renders the notification settings page as a scrolling list of per-category switches, each backed
 * by its own settings flow on the app graph. Every row reads its value from a flow collected as
 * Compose state and writes changes back by launching updateNotification with a fixed category key.
 * An optional card at the top asks the host to request the system notification permission. No
 * local copy of the switch values is kept, so a row changes only after its flow emits the stored
 * value.
 */
@Composable
private fun NotificationsSettingsPage(
    graph: AppGraph,
    androidPermissionMissing: Boolean,
    onRequestPermission: () -> Unit
) {
    // This scope is cancelled when the page leaves composition, so an update launched just before
    // leaving may not finish.
    val scope = rememberCoroutineScope()
    // With initial = true, every switch renders as on until its flow first emits, so a stored
    // false briefly shows as on.
    val codex by graph.settings.notificationCodexFlow.collectAsState(initial = true)
    val responses by graph.settings.notificationResponsesFlow.collectAsState(initial = true)
    val usage by graph.settings.notificationUsageFlow.collectAsState(initial = true)
    val marketing by graph.settings.notificationMarketingFlow.collectAsState(initial = true)
    val groupChats by graph.settings.notificationGroupChatsFlow.collectAsState(initial = true)
    val health by graph.settings.notificationHealthFlow.collectAsState(initial = true)
    val projects by graph.settings.notificationProjectsFlow.collectAsState(initial = true)
    val tasks by graph.settings.notificationTasksFlow.collectAsState(initial = true)
    val customModels by graph.settings.notificationCustomModelsFlow.collectAsState(initial = true)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)
    ) {
        // The card shows only when the caller reports the permission missing, and tapping it just
        // calls onRequestPermission. The spacer sits in the same item, so it goes away with the
        // card.
        if (androidPermissionMissing) {
            item {
                SettingsCard {
                    CompactLinkRow("السماح بإشعارات Android", "يلزم إذن النظام لإظهار التنبيهات", Icons.Default.NotificationsActive, onRequestPermission)
                }
                Spacer(Modifier.height(8.dp))
            }
        }
        // The toggled value is saved under the key "codex". The switch does not flip on the click
        // itself but only when codex is recomposed with the new value from its flow.
        item { NotificationStatusRow("Codex", codex) { scope.launch { graph.settings.updateNotification("codex", it) } } }
        item { SettingsThinDivider() }
        item { NotificationStatusRow("الردود", responses) { scope.launch { graph.settings.updateNotification("responses", it) } } }
        item { SettingsThinDivider() }
        item { NotificationStatusRow("الاستخدام", usage) { scope.launch { graph.settings.updateNotification("usage", it) } } }
        item { SettingsThinDivider() }
        item { NotificationStatusRow("التسويق", marketing) { scope.launch { graph.settings.updateNotification("marketing", it) } } }
        item { SettingsThinDivider() }
        item { NotificationStatusRow("محادثات المجموعة", groupChats) { scope.launch { graph.settings.updateNotification("groupChats", it) } } }
        item { SettingsThinDivider() }
        item { NotificationStatusRow("الصحة", health) { scope.launch { graph.settings.updateNotification("health", it) } } }
        item { SettingsThinDivider() }
        item { NotificationStatusRow("المشاريع", projects) { scope.launch { graph.settings.updateNotification("projects", it) } } }
        item { SettingsThinDivider() }
        item { NotificationStatusRow("المهام", tasks) { scope.launch { graph.settings.updateNotification("tasks", it) } } }
        item { SettingsThinDivider() }
        // No separator follows this row, because separators are only placed between rows.
        item { NotificationStatusRow("النماذج المخصصة", customModels) { scope.launch { graph.settings.updateNotification("customModels", it) } } }
    }
}

/*
 * Builds settings-screen pieces: a radio choice row and a sync status card. The card seeds its
 * snapshot by peeking `graph.nativeSyncRepository`, then follows `observeSnapshots` while a tenant
 * is set, so repository updates redraw the status text. Its sync button flushes pending
 * operations, refreshes the snapshot and re-reads it, with a spinner shown meanwhile. Tapping
 * elsewhere on the card calls `onSyncCenter`.
 */

@Composable
private fun SettingsSyncCard(
    graph: AppGraph,
    tenant: String,
    onSyncCenter: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on `tenant`, so a tenant change re-peeks the new tenant's snapshot instead of keeping
    // the previous tenant's value until a flow emission arrives.
    val snapshotState = remember(tenant) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    // Not keyed on `tenant`, so a refresh already in flight keeps the spinner visible across a
    // tenant change.
    val refreshingState = remember { mutableStateOf(false) }

    // Keep the snapshot in step with the repository while a tenant is signed in.
    LaunchedEffect(tenant) {
        // With a blank tenant nothing is collected and the snapshot stays at whatever the peek
        // returned; a new `tenant` key cancels this collector and starts one for the new tenant.
        if (tenant.isBlank()) return@LaunchedEffect
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshotState.value = it }
    }

    val snapshot = snapshotState.value
    // A null snapshot counts as offline with zero pending operations.
    val isOnline = snapshot?.online == true
    val pending = snapshot?.pendingOperations ?: 0
    // The first matching branch wins, so with 3 pending operations during a manual refresh the
    // refreshing text shows instead of the count, and 3 pending while online shows the count
    // instead of the synced text.
    val status = when {
        tenant.isBlank() -> "سجّل الدخول لمزامنة بياناتك"
        snapshot == null -> "جاري فحص المزامنة"
        refreshingState.value -> "جاري المزامنة…"
        pending > 0 -> "$pending عملية بانتظار المزامنة"
        isOnline -> "تمت المزامنة"
        else -> "غير متصل — تُحفظ العمليات وتُرسل عند الاتصال"
    }

    // The whole card is clickable and opens the sync center; taps on the inner icon button are
    // handled by that button instead.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        onClick = onSyncCenter,
    ) {
        Row(
            Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("حالة المزامنة", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Text(
                    status,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (tenant.isBlank()) {
                    Text(
                        "سجّل الدخول أولاً ثم تفعّل زر المزامنة من القائمة المنسدلة.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            IconButton(
                onClick = {
                    if (tenant.isBlank() || refreshingState.value) {
                        // Nothing to sync without a tenant, or while a sync is already running.
                        return@IconButton
                    }
                    refreshingState.value = true
                    scope.launch {
                        // Each step is wrapped separately, so a failed flush still lets the
                        // refresh run, and neither failure stops the flag reset below; errors are
                        // discarded without being shown.
                        runCatching { graph.nativeSyncRepository.flushPending(tenant) }
                        runCatching { graph.nativeSyncRepository.refreshSnapshot(tenant) }
                        // Writes the peeked snapshot straight into state, so the card updates
                        // without waiting for the observed flow.
                        snapshotState.value = graph.nativeSyncRepository.peekSnapshot(tenant)
                        // Runs after both steps whether they succeeded or failed, which stops the
                        // spinner.
                        refreshingState.value = false
                    }
                },
                enabled = tenant.isNotBlank(),
            ) {
                if (refreshingState.value) {
                    // Sized at 24 by 24 dp, the same as the icon it replaces, so the button does
                    // not change size while syncing.
                    androidx.compose.material3.CircularProgressIndicator(
                        modifier = Modifier.height(24.dp).width(24.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    Icon(
                        Icons.Outlined.Sync,
                        contentDescription = if (tenant.isBlank()) {
                            "سجّل الدخول لتفعيل المزامنة"
                        } else {
                            "مزامنة الآن"
                        },
                        tint = if (tenant.isBlank()) {
                            // Lowered alpha dims the icon to match the disabled button when no
                            // tenant is signed in.
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                    )
                }
            }
        }
    }
}

private fun settingsPageOf(pageState: MutableState<SettingsPage>): SettingsPage = pageState.value
private fun setSettingsPage(pageState: MutableState<SettingsPage>, page: SettingsPage) { pageState.value = page }
private fun setAccessFlag(accessState: MutableState<Boolean>, value: Boolean) { accessState.value = value }
private fun isSigningOut(signingOutState: MutableState<Boolean>): Boolean = signingOutState.value
private fun settingsMessage(messageState: MutableState<String?>): String? = messageState.value?.takeIf { it.isNotBlank() }
private suspend fun signOutSteps(graph: AppGraph, onSignedOut: () -> Unit, signingOutState: MutableState<Boolean>) =
    signOut(graph, signingOutState, onSignedOut)

/** The settings home's header: the app's name and the signed-in company. */
@Composable
private fun BusinessOrbitHeader() {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(context.applicationInfo.loadLabel(context.packageManager).toString(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    }
}
