/*
 * Composes the app's root once a navigation state is supplied, and ties company-scoped background
 * work to the signed-in user and tenant: settings and cost centre sync, update and Afya polling,
 * native sync, automatic backup, automation ticks and the work-profile start route. Keyed
 * LaunchedEffects restart whenever the tenant, user id or session presence changes, and each
 * restart cancels the previous loop. Latched open requests from other parts of the app wait until
 * a user exists before navigating. Navigation goes through navigate, back and openRouteKey, which
 * share the state and handoff holders. Account completion can replace the whole UI before
 * AppContent is reached.
 */
package com.pelbevex.erp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.ReportSession
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.core.security.LocalAppLockController
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.erp.data.CompanySubscription
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.data.model.AccountProfile
import com.pelbevex.erp.feature.afya.AfyaInbox
import com.pelbevex.erp.feature.ai.ProactiveAiMonitor
import com.pelbevex.erp.feature.apps.AppUpdates
import com.pelbevex.erp.feature.auth.AccountCompletionReminder
import com.pelbevex.erp.feature.auth.AccountCompletionScreen
import com.pelbevex.erp.feature.templates.LocalCompanyName
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.pelbevex.erp.feature.about.AboutScreen
import com.pelbevex.erp.feature.accounting.AccountingScreen
import com.pelbevex.erp.feature.accounting.AccountingTab
import com.pelbevex.erp.feature.admin.BackupCenterScreen
import com.pelbevex.erp.feature.admin.SyncCenterScreen
import com.pelbevex.erp.feature.admin.TrashScreen
import com.pelbevex.erp.feature.admin.UserAccessScreen
import com.pelbevex.erp.feature.admintools.AdminToolsScreen
import com.pelbevex.erp.feature.ai.PelbevexAiScreen
import com.pelbevex.erp.feature.apps.CompanyAppsScreen
import com.pelbevex.erp.feature.auth.InitialSetupScreen
import com.pelbevex.erp.feature.auth.LoginScreen
import com.pelbevex.erp.feature.commercial.CommercialDocumentsScreen
import com.pelbevex.erp.feature.common.PelbevexNavigationSkeleton
import com.pelbevex.erp.feature.courses.CoursesScreen
import com.pelbevex.erp.feature.customers.CustomerGroupPricesScreen
import com.pelbevex.erp.feature.customers.CustomerGroupsScreen
import com.pelbevex.erp.feature.customers.CustomersScreen
import com.pelbevex.erp.feature.decision.DecisionScreen
import com.pelbevex.erp.feature.design.ArchStudioScreen
import com.pelbevex.erp.feature.design.BrandKitScreen
import com.pelbevex.erp.feature.design.BuildingStudioScreen
import com.pelbevex.erp.feature.design.CanvasEditorScreen
import com.pelbevex.erp.feature.design.CompanyProfilesScreen
import com.pelbevex.erp.feature.design.PhotoStudioScreen
import com.pelbevex.erp.feature.design.PrintDesignsScreen
import com.pelbevex.erp.feature.design.PrintOrdersScreen
import com.pelbevex.erp.feature.engines.EnginesScreen
import com.pelbevex.erp.feature.finance.FinancialManagementScreen
import com.pelbevex.erp.feature.governance.GovernanceScreen
import com.pelbevex.erp.feature.home.AttentionScreen
import com.pelbevex.erp.feature.home.HomeScreen
import com.pelbevex.erp.feature.hr.HumanResourcesScreen
import com.pelbevex.erp.feature.indicators.IndicatorsBoard
import com.pelbevex.erp.feature.inventory.BrandsScreen
import com.pelbevex.erp.feature.inventory.InventoryScreen
import com.pelbevex.erp.feature.inventory.ItemRequestsScreen
import com.pelbevex.erp.feature.manufacturing.FactoryScreen
import com.pelbevex.erp.feature.manufacturing.ManufacturingScreen
import com.pelbevex.erp.feature.marketing.MarketingScreen
import com.pelbevex.erp.feature.medical.MedicalScreen
import com.pelbevex.erp.feature.meetings.MeetingsScreen
import com.pelbevex.erp.feature.messaging.AutoMessagingScreen
import com.pelbevex.erp.feature.modules.ModuleHubScreen
import com.pelbevex.erp.feature.modules.ModuleScreen
import com.pelbevex.erp.feature.modules.ModulesScreen
import com.pelbevex.erp.feature.notifications.NotificationsScreen
import com.pelbevex.erp.feature.onboarding.OnboardingScreen
import com.pelbevex.erp.feature.parity.ParityScreen
import com.pelbevex.erp.feature.payments.PaymentDevicesScreen
import com.pelbevex.erp.feature.platform.PlatformCenterScreen
import com.pelbevex.erp.feature.platform.PlatformTab
import com.pelbevex.erp.feature.platforms.GlobalPlatformScreen
import com.pelbevex.erp.feature.platforms.trade.TradeMarketScreen
import com.pelbevex.erp.feature.pos.PointOfSaleScreen
import com.pelbevex.erp.feature.pos.PosPolicyScreen
import com.pelbevex.erp.feature.pos.PosSalesReturnsScreen
import com.pelbevex.erp.feature.printers.PrintersScreen
import com.pelbevex.erp.feature.products.ProductsScreen
import com.pelbevex.erp.feature.profile.CompanyMailScreen
import com.pelbevex.erp.feature.profile.ConnectorsScreen
import com.pelbevex.erp.feature.profile.ProfileScreen
import com.pelbevex.erp.feature.projects.ProjectsScreen
import com.pelbevex.erp.feature.purchases.ProcurementScreen
import com.pelbevex.erp.feature.purchases.ProcurementPageKeys
import com.pelbevex.erp.feature.purchases.PurchaseEntryScreen
import com.pelbevex.erp.feature.purchases.PurchasesScreen
import com.pelbevex.erp.feature.realestate.RealEstateScreen
import com.pelbevex.erp.feature.reports.ReportsScreen
import com.pelbevex.erp.feature.sales.CancelledSalesInvoicesScreen
import com.pelbevex.erp.feature.sales.CashierCustodyScreen
import com.pelbevex.erp.feature.sales.ProductSalesScreen
import com.pelbevex.erp.feature.sales.PromotionsScreen
import com.pelbevex.erp.feature.sales.SalesInvoicesScreen
import com.pelbevex.erp.feature.sales.SalesReportScreen
import com.pelbevex.erp.feature.sales.SalesScreen
import com.pelbevex.erp.feature.scheduler.AutomationTasksScreen
import com.pelbevex.erp.feature.security.AppLockSettingsScreen
import com.pelbevex.erp.feature.settings.LanguageInputScreen
import com.pelbevex.erp.feature.settings.SettingsScreen
import com.pelbevex.erp.feature.splash.SplashScreen
import com.pelbevex.erp.feature.spreadsheets.SpreadsheetsScreen
import com.pelbevex.erp.feature.store.OnlineStoreSettingsScreen
import com.pelbevex.erp.feature.store.StoreManagementScreen
import com.pelbevex.erp.feature.store.StorePlatformAdminScreen
import com.pelbevex.erp.feature.store.SupportTicketsScreen
import com.pelbevex.erp.feature.suppliers.SuppliersScreen
import com.pelbevex.erp.feature.supply.SupplyInventoryOpsScreen
import com.pelbevex.erp.feature.support.ContactCompanyScreen
import com.pelbevex.erp.feature.sustainability.SustainabilityScreen
import com.pelbevex.erp.feature.templates.TemplatesScreen
import com.pelbevex.erp.feature.transport.TransportScreen
import com.pelbevex.erp.feature.voice.LiveTalkScreen
import com.pelbevex.erp.feature.voice.RealtimeVoiceScreen
import com.pelbevex.erp.feature.common.PelbevexSkeletonPreset

// This file holds the opening part of the PelbevexApp composable: its session and
// navigation state, the background effects it starts, and the dialogs it shows.
// Members used here but declared in other parts of the class:
//   fun navigate(state: MutableState<AppState>, handoff: MutableState<Screen?>, screen: Screen, replaceStack: Boolean = false)
//   fun back(state: MutableState<AppState>, handoff: MutableState<Screen?>)
//   fun openRouteKey(subscriptionBlocked: MutableState<Boolean>, workBlocked: MutableState<Boolean>, state: MutableState<AppState>, handoff: MutableState<Screen?>, route: String)
//   fun WorkBlockedDialogContent(workBlocked: MutableState<Boolean>)
//   fun SubscriptionBlockedDialogContent(subscriptionBlocked: MutableState<Boolean>)
//   fun onCompletionProfileChanged(graph: AppGraph, accountProfile: MutableState<AccountProfile?>, completionOpen: MutableState<Boolean>, profile: AccountProfile)
//   fun AppContent(hasAuthenticatedSession: Boolean, graph: AppGraph, state: MutableState<AppState>, appLockController: AppLockController, appScope: CoroutineScope, navigationHandoff: MutableState<Screen?>, subscriptionBlockedNotice: MutableState<Boolean>, workBlockedNotice: MutableState<Boolean>, accountProfile: MutableState<AccountProfile?>, completionOpen: MutableState<Boolean>)

@Composable
internal fun PelbevexApp(
    graph: AppGraph,
    appLockController: AppLockController,
    navigationState: PelbevexNavigationState
) {
    // Every effect below reads state.value at the moment it runs rather than capturing it at
    // composition, so it always sees the latest user and screen.
    val state = navigationState.current
    // SideEffect runs after each committed composition, so the report session always carries the
    // user from the latest applied state, including null after sign-out.
    SideEffect { ReportSession.user = state.value.user }
    // Holds the screen a navigation is heading to. It uses remember, not rememberSaveable, so it
    // starts as null again when the activity is recreated.
    val navigationHandoff = remember { mutableStateOf<Screen?>(null) }
    val appScope = rememberCoroutineScope()
    // Keep signed-in background work tied to the current company rather than to
    // the currently visible screen or saved handoff.
    val lifecycleContext = LocalContext.current
    // When the tenant changes or becomes null, the previous run is cancelled, which also ends the
    // endless poll loop below. With a blank tenant, nothing new starts.
    LaunchedEffect(state.value.user?.tenantId) {
        val tenant = state.value.user?.tenantId.orEmpty()
        if (tenant.isNotBlank()) {
            // Cached company settings and cost centres appear first; the network
            // refresh only reconciles them.
            BusinessProfile.load(lifecycleContext, tenant)
            // Each network sync is wrapped in runCatching, so a failed refresh leaves the cached
            // values loaded just before and lets the later steps run.
            runCatching { BusinessProfile.sync(lifecycleContext, graph, tenant) }
            CostCenters.load(lifecycleContext, tenant)
            runCatching { CostCenters.sync(lifecycleContext, graph, tenant) }
            // Update and Afya checks are scheduled only while a company is open.
            // The in-process loop polls the Afya inbox every minute while this
            // company stays open.
            AppUpdates.rememberTenant(lifecycleContext, tenant)
            AppUpdates.schedule(lifecycleContext)
            AfyaInbox.schedule(lifecycleContext)
            AfyaInbox.soon(lifecycleContext, graph)
            runCatching { AppUpdates.check(lifecycleContext, graph, tenant) }
            // The delay sits outside runCatching, so cancelling the effect throws there and ends
            // the loop. The first loop-driven check happens 60 seconds after entry.
            while (true) {
                kotlinx.coroutines.delay(60_000)
                runCatching { AfyaInbox.check(lifecycleContext, graph) }
            }
        }
    }

    // Open Afya on request.  If the session is still being restored, the
    // request remains latched and is consumed immediately after authentication
    // instead of being lost on cold start.
    val openAfya by AfyaInbox.openRequest.collectAsState()
    // The key includes user presence, so a request raised before sign-in re-runs this effect once
    // a user appears.
    LaunchedEffect(openAfya, state.value.user != null) {
        if (openAfya && state.value.user != null) {
            // The flag is cleared before navigating, so the re-run triggered by the flag changing
            // to false does nothing, and one request opens Afya only once.
            AfyaInbox.openRequest.value = false
            navigate(state, navigationHandoff, Screen.Medical("Afya"))
        }
    }
    val openAbout by AppUpdates.openAbout.collectAsState()
    LaunchedEffect(openAbout, state.value.user != null) {
        if (openAbout && state.value.user != null) {
            AppUpdates.openAbout.value = false
            navigate(state, navigationHandoff, Screen.About)
        }
    }
    // A received shared item request opens the item requests screen.
    val newlyShared by com.pelbevex.erp.data.ItemRequestStore.shared.collectAsState()
    // The key is only the null/non-null state of the shared item. A second shared item that
    // replaces a non-null one does not re-trigger this effect, and the shared value is not cleared
    // here.
    LaunchedEffect(newlyShared != null, state.value.user != null) {
        // Checking the top of the stack stops ItemRequests from being pushed again when it is
        // already showing.
        if (newlyShared != null && state.value.user != null && state.value.stack.lastOrNull() != Screen.ItemRequests)
            navigate(state, navigationHandoff, Screen.ItemRequests)
    }
    val openApps by AppUpdates.openApps.collectAsState()
    LaunchedEffect(openApps, state.value.user != null) {
        if (openApps && state.value.user != null) { AppUpdates.openApps.value = false; navigate(state, navigationHandoff, Screen.CompanyApps) }
    }
    // Notices shown when a route is blocked by the subscription or the work profile.
    val subscriptionBlockedNotice = remember { mutableStateOf(false) }
    val workBlockedNotice = remember { mutableStateOf(false) }
    // This is read on every composition and feeds the keys of the effects below, so a session that
    // disappears between compositions stops sync and clears the profile on the next pass.
    val hasLocalSession = graph.authRepository.hasSession()
    // This is true when the current screen demands authentication but no local session exists. The
    // effect further down then resets navigation, and the back handler is disabled meanwhile.
    val protectedNeedsSession = SessionAccessPolicy.requiresAuthenticatedSession(state.value.screen) && !hasLocalSession

    // Run background sync only while there is a session and a company; stop it otherwise.
    LaunchedEffect(state.value.user?.tenantId, hasLocalSession) {
        val tenant = state.value.user?.tenantId
        // A blank or missing tenant, or no session, always ends in stopBackgroundSync, so sync
        // never outlives the session or the company.
        if (hasLocalSession && !tenant.isNullOrBlank()) graph.nativeSyncRepository.startBackgroundSync(tenant)
        else graph.nativeSyncRepository.stopBackgroundSync()
    }

    val backupContext = LocalContext.current
    LaunchedEffect(state.value.user?.tenantId, hasLocalSession) {
        if (hasLocalSession) {
            val currentUser = state.value.user
            if (!currentUser?.tenantId.isNullOrBlank()) {
                // Let the dashboard and first useful sync become responsive before
                // the automatic backup runs in the background.
                kotlinx.coroutines.delay(20_000)
                // This reads state.value.user after the 20-second wait, not the user captured
                // before it. If the tenant or session changes during the wait, the effect is
                // cancelled and no backup runs.
                runCatching { com.pelbevex.erp.feature.admin.runAutomaticBackupIfDue(backupContext, graph, state.value.user) }
            }
        }
    }

    LaunchedEffect(protectedNeedsSession) {
        if (protectedNeedsSession) {
            // The pending handoff is dropped before the state is replaced, so the handoff effect
            // does not wait on a screen that no longer exists.
            navigationHandoff.value = null
            state.value = SessionAccessPolicy.signedOutState()
        }
    }

    val verifiedUser = state.value.user
    // These composables stay in the composition only while a session and a user exist. When either
    // is lost, they leave the composition and their effects are disposed.
    if (hasLocalSession && verifiedUser != null) ProactiveAiMonitor(graph, verifiedUser)
    if (hasLocalSession && verifiedUser != null) com.pelbevex.erp.feature.projects.ProjectTaskNotifier(graph, verifiedUser)
    if (hasLocalSession && verifiedUser != null) com.pelbevex.erp.feature.employeesapp.EmployeesHrNotifier(graph, verifiedUser)
    if (hasLocalSession && verifiedUser != null) com.pelbevex.erp.feature.messaging.AutoMessagingRunner(graph, verifiedUser)
    // Back is handled here only when the stack has more than one entry. At the root, the system
    // default handling applies.
    BackHandler(enabled = !protectedNeedsSession && state.value.stack.size > 1) {
        back(state, navigationHandoff)
    }

    val handoffTarget = navigationHandoff.value
    // The effect is keyed on the target, so setting a new handoff cancels any pending clear for
    // the old one.
    LaunchedEffect(handoffTarget) {
        val target = handoffTarget ?: return@LaunchedEffect
        // Wait one frame and a short dwell before clearing the handoff.
        withFrameNanos {}
        // For example, navigate to About sets the handoff to About. After one frame plus 42 ms,
        // the screen is still About, so the handoff is cleared. If the screen has moved on by
        // then, the handoff is left as it is.
        kotlinx.coroutines.delay(42)
        // Only clear the handoff when the requested route is still active. This
        // prevents a recomposition from dismissing the bridge early.
        if (navigationHandoff.value == target && state.value.screen == target) navigationHandoff.value = null
    }

    val accountProfile = remember { mutableStateOf<AccountProfile?>(null) }
    val completionOpen = remember { mutableStateOf(false) }
    // One-shot: ignored completion is offered again on the next launch
    // but never nags repeatedly within the same session.
    val completionReminder = rememberSaveable { mutableStateOf(false) }
    // Reload the account profile when the user, the session or the server's lock
    // flag changes; without a session the retained profile is cleared.
    val serverLocked by graph.apiClient.accountLocked.collectAsState()
    // The serverLocked key makes a change in the server lock flag refetch the profile, so locked
    // state reaches the completion gate below.
    LaunchedEffect(state.value.user?.id, hasLocalSession, serverLocked) {
        if (!hasLocalSession || state.value.user == null) {
            accountProfile.value = null
        } else {
            // Only success updates the profile. A failed fetch keeps whatever profile was already
            // held.
            graph.authRepository.accountProfile()
                .onSuccess { accountProfile.value = it }
        }
    }

    // Keep a small cached server policy for offline/slow-network starts.
    // Apply only subscription data belonging to the current user. System owners
    // must not be locked by a stale cached tenant subscription.
    LaunchedEffect(state.value.user?.id, hasLocalSession) {
        if (!hasLocalSession || state.value.user == null) {
            CompanySubscription.apply(null)
        } else {
            // System owners always apply null. Other users apply the cached subscription first, so
            // slow or offline starts get a policy immediately, and the fetch follows.
            val owner = state.value.user?.isSystemOwner == true
            if (!owner) {
                graph.authRepository.restoreCachedSubscription()
                graph.authRepository.companySubscription()
            } else CompanySubscription.apply(null)
        }
    }
    // Dismissing the dialog resets the flag, so the dialog stays away until something sets the
    // flag again.
    if (workBlockedNotice.value) {
        AlertDialog(
            onDismissRequest = { workBlockedNotice.value = false },
            confirmButton = { WorkBlockedNoticeButton(workBlockedNotice) },
            title = { Text("Work not available") },
            text = { Text("This work area cannot be opened right now.") }
        )
    }
    // An open session keeps re-evaluating active tasks without requiring the Tasks screen.
    val automationUser = state.value.user
    // The user is captured once per id, so changes to other fields of the same user are not seen
    // until the id changes. Ticks run every 60 seconds, starting after the first wait.
    LaunchedEffect(automationUser?.id) {
        val user = state.value.user ?: return@LaunchedEffect
        while (true) {
            kotlinx.coroutines.delay(60_000)
            runCatching {
                val fired = graph.automationTasks.tick(graph, user)
                // Notifications are posted only when at least one task fired and posting is
                // currently allowed. Otherwise the fired list is dropped.
                if (fired.isNotEmpty() && graph.systemNotifications.canPost())
                    graph.systemNotifications.publish(fired)
            }
        }
    }
    // Automatic start workflow: while the app is open, the pending start route is
    // checked every five minutes and opened from the home screen.
    // Without a user the previous user's work profile is cleared.
    LaunchedEffect(automationUser?.id) {
        val startUserId = state.value.user?.id.orEmpty()
        // With no user id, the previous user's work profile is cleared and the effect ends without
        // looping.
        if (startUserId.isBlank()) { com.pelbevex.erp.data.WorkProfile.clear(); return@LaunchedEffect }
        com.pelbevex.erp.data.WorkProfile.sync(graph)
        while (true) {
            // The start route is checked once right after the first sync, then after each
            // five-minute wait and resync. The route is opened only while the Home screen is
            // showing.
            com.pelbevex.erp.data.WorkProfile.takeStart(startUserId)?.let { route ->
                if (state.value.screen == Screen.Home) { openRouteKey(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff, route) }
            }
            kotlinx.coroutines.delay(300_000)
            com.pelbevex.erp.data.WorkProfile.sync(graph)
        }
    }

    if (subscriptionBlockedNotice.value) {
        AlertDialog(onDismissRequest = { subscriptionBlockedNotice.value = false }, confirmButton = { SubscriptionBlockedNoticeButton(subscriptionBlockedNotice) },
            title = { Text("Subscription required") },
            text = { Text("This feature is not available under the company's current subscription.") })
    }

    // Account completion: while it is pending and locked, or opened by the user,
    // no post-login surface is reachable at all — replace the whole app.
    val profile = accountProfile.value
    // Example: pending and locked gives a full-screen completion with no cancel. Pending, unlocked
    // and not opened shows AppContent plus the reminder below.
    if (hasLocalSession && state.value.user != null &&
        profile != null && profile.pending && (profile.locked || completionOpen.value)
    ) {
        AccountCompletionScreen(
            graph = graph,
            profile = profile,
            onCompleted = { updated -> onAccountSaved(graph, accountProfile, completionOpen, updated) },
            onLater = if (profile.locked) null else ({ completionOpen.value = false }),
            onSignOut = {
                graph.authRepository.signOut(); graph.apiClient.accountLocked.value = false
                accountProfile.value = null; state.value = AppState(Screen.Login, null, listOf(Screen.Login))
            }
        )
        // Returning here skips AppContent and the reminder. Effects already started above keep
        // running, because they were composed before this point.
        return
    }
    // Screens inside AppContent read the lock controller and company name from these locals.
    // Without a user, the name is an empty string.
    CompositionLocalProvider(
        LocalAppLockController provides appLockController,
        LocalCompanyName provides (state.value.user?.companyName.orEmpty())
    ) {
    PelbevexAppContent(
        hasAuthenticatedSession = hasLocalSession,
        graph = graph,
        state = state,
        appLockController = appLockController,
        appScope = appScope,
        navigationHandoff = navigationHandoff,
        subscriptionBlockedNotice = subscriptionBlockedNotice,
        workBlockedNotice = workBlockedNotice,
        accountProfile = accountProfile,
        completionOpen = completionOpen
    )
    }
    // Both reminder actions set completionReminder, which is saveable, so the prompt does not
    // return within the session. Remind-me also opens completion, which the gate above then shows
    // full screen.
    if (hasLocalSession && state.value.user != null && profile != null &&
        profile.pending && !profile.locked && !completionOpen.value && !completionReminder.value
    ) {
        AccountCompletionReminder(profile,
            onComplete = { completionReminder.value = true; completionOpen.value = true },
            onLater = { completionReminder.value = true })
    }
}


/*
 * Thin helpers read and write Compose state holders owned by the caller, so every write recomposes
 * whatever reads that state. Two composables give an OK button that hides a notice by setting its
 * flag to false. onAccountSaved applies a saved profile by storing it, closing the completion flag
 * and clearing the API client's lock flag.
 */
private fun readAccountProfile(accountProfile: MutableState<AccountProfile?>): AccountProfile? = accountProfile.value

private fun writeAccountProfile(accountProfile: MutableState<AccountProfile?>, profile: AccountProfile?) {
    accountProfile.value = profile
}

private fun readCompletionOpen(completionOpen: MutableState<Boolean>): Boolean = completionOpen.value

private fun writeCompletionOpen(completionOpen: MutableState<Boolean>, value: Boolean) {
    completionOpen.value = value
}

private fun readCompletionReminderShown(completionReminderShown: MutableState<Boolean>): Boolean = completionReminderShown.value

private fun writeCompletionReminderShown(completionReminderShown: MutableState<Boolean>, value: Boolean) {
    completionReminderShown.value = value
}

/**
 * Takes read-only State, so this helper can observe the server lock flag but never change it.
 */
private fun readServerLockedAccount(serverLockedAccount: State<Boolean>): Boolean = serverLockedAccount.value

@Composable
private fun WorkBlockedNoticeButton(workBlockedNotice: MutableState<Boolean>) {
    // The click writes false to the caller's flag, so the notice hides on the next recomposition.
    TextButton(onClick = { workBlockedNotice.value = false }) {
        Text("OK")
    }
}

@Composable
private fun SubscriptionBlockedNoticeButton(subscriptionBlockedNotice: MutableState<Boolean>) {
    TextButton(onClick = { subscriptionBlockedNotice.value = false }) {
        Text("OK")
    }
}

private fun onAccountSaved(
    graph: AppGraph,
    accountProfile: MutableState<AccountProfile?>,
    completionOpen: MutableState<Boolean>,
    saved: AccountProfile
) {
    accountProfile.value = saved
    completionOpen.value = false
    // Written last, after the profile and completion flag are updated, so anything observing the
    // lock sees the account unlocked with the new profile already in place.
    graph.apiClient.accountLocked.value = false
}


/*
 * Each private function turns a user action into one call to navigate. It forwards the caller's
 * two shared MutableState holders, the current screen state and the navigation handoff, together
 * with a fixed or argument-built Screen value. None of them reads or alters those holders
 * directly, and navigate is the only place they are touched here. openAppOrRoute36 is the one
 * branch point: keys prefixed with app: first store the remaining id in AppUpdates.openSheet and
 * then go to the company apps screen, while every other key is handed on to openRouteKey with the
 * two blocked-notice states. Several screens are reachable through more than one of these
 * functions, which behave identically.
 */
// Small navigation callbacks that open one screen each, and the handler that routes app keys.
private fun openOnlineStoreHub14(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    // Builds the hub screen from a literal module name, and openOnlineStoreHub63 uses the same
    // literal, so a rename must change both.
    navigate(state, navigationHandoff, Screen.ModuleHub("OnlineStore"))
}

private fun openUserAccess23(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.UserAccess)
}

private fun openAppLockSettings24(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.AppLockSettings)
}

private fun openSyncCenter25(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.SyncCenter)
}

private fun openBackups26(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Backups)
}

private fun openLanguageInput27(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.LanguageInput)
}

private fun openSubscriptionCenter28(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    // Subscription and approvals share the PlatformCenter screen type and differ only in the
    // string passed to it.
    navigate(state, navigationHandoff, Screen.PlatformCenter("Subscription"))
}

private fun openApprovalsCenter29(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.PlatformCenter("Approvals"))
}

private fun openPaymentDevices30(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.PaymentDevices)
}

private fun openPosPolicy31(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.PosPolicy)
}

private fun openOnlineStoreSettings32(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.OnlineStoreSettings)
}

private fun openStorePlatformAdmin33(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.StorePlatformAdmin)
}

private fun openParity34(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Parity)
}

private fun openAbout35(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.About)
}

/**
 * key is either an app: prefixed id or a route key for openRouteKey, and the two notice states are
 * used only on the route path.
 */
private fun openAppOrRoute36(
    state: MutableState<AppState>,
    navigationHandoff: MutableState<Screen?>,
    subscriptionBlockedNotice: MutableState<Boolean>,
    workBlockedNotice: MutableState<Boolean>,
    key: String
) {
    if (key.startsWith("app:")) {
        // removePrefix strips one leading app:, so app:crm stores crm, app:app:crm stores app:crm,
        // and a bare app: stores an empty string. The value is written before navigate runs, so it
        // is already set when the screen changes.
        AppUpdates.openSheet.value = key.removePrefix("app:")
        navigate(state, navigationHandoff, Screen.CompanyApps)
    } else {
        // openRouteKey takes the notice states first, then state and navigationHandoff, which is
        // not the order of this function's own parameters.
        openRouteKey(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff, key)
    }
}

private fun openMedicalOrMeetings44(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>, it: String) {
    // This is an exact, case-sensitive match: only Meetings opens the meetings screen, while
    // meetings, an empty string or any other value becomes Medical with that value.
    if (it == "Meetings") {
        navigate(state, navigationHandoff, Screen.Meetings)
    } else {
        navigate(state, navigationHandoff, Screen.Medical(it))
    }
}

/**
 * The page string is passed through as given, so whatever it holds becomes the RealEstatePage
 * argument.
 */
private fun openRealEstatePage46(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>, it: String) {
    navigate(state, navigationHandoff, Screen.RealEstatePage(it))
}

private fun openStoreAdminPage48(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>, it: String) {
    navigate(state, navigationHandoff, Screen.StoreAdminPage(it))
}

private fun openOnlineStoreHub63(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.ModuleHub("OnlineStore"))
}

private fun openAppLockSettings64(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.AppLockSettings)
}

private fun openAbout65(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.About)
}

private fun openContactCompany67(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.ContactCompany)
}

private fun openSupportTickets74(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.SupportTickets)
}

private fun openTransport78(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Transport)
}

/**
 * openCustomers81 and openCustomers87, like the two Products openers, produce identical navigate
 * calls.
 */
private fun openCustomers81(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Customers)
}

private fun openProducts82(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

private fun openSalesQuotations83(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    // Commercial documents are selected by the literal SalesQuotations string rather than by a
    // dedicated screen object.
    navigate(state, navigationHandoff, Screen.CommercialDocuments("SalesQuotations"))
}

private fun openCustomers87(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Customers)
}

private fun openProducts88(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

private fun openPosPolicy89(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.PosPolicy)
}

private fun openPaymentDevices90(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.PaymentDevices)
}

private fun openContactCompany100(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    // This makes the same navigate call as openContactCompany67.
    navigate(state, navigationHandoff, Screen.ContactCompany)
}


/*
 * Helpers that read and write Compose state holders for app-level navigation, sign-in and notices.
 * AppState carries the current screen, the user and a back stack. navigate pushes onto the stack,
 * navigatePrimary collapses it to one entry, and back pops it. Each of these also sets or clears a
 * separate handoff holder. enterAuthenticated notifies the lock controller, then asynchronously
 * chooses Home or InitialSetup depending on whether initial setup has completed.
 */
private fun currentAppState(stateDelegate: MutableState<AppState>): AppState {
    val state: AppState = stateDelegate.value
    return state
}

private fun setAppState(stateDelegate: MutableState<AppState>, value: AppState) {
    stateDelegate.value = value
}

private fun currentHandoff(handoffDelegate: MutableState<Screen?>): Screen? {
    val state: Screen? = handoffDelegate.value
    return state
}

private fun setNavigationHandoff(handoffDelegate: MutableState<Screen?>, screen: Screen?) {
    handoffDelegate.value = screen
}

private fun isAfyaRequestOpen(delegate: State<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

private fun isAboutRequestOpen(delegate: State<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

private fun sharedItems(delegate: State<String>): String {
    val state: String = delegate.value
    return state
}

private fun isAppsRequestOpen(delegate: State<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

internal fun enterAuthenticated(
    appLockController: AppLockController,
    appScope: CoroutineScope,
    graph: AppGraph,
    appState: MutableState<AppState>,
    user: AuthUser
) {
    appLockController.onSessionAuthenticated()
    // The state change happens inside the coroutine, so right after this returns callers still see
    // the previous AppState; the new state always starts with a one-entry stack.
    appScope.launch {
        val completed: Boolean = graph.settings.initialSetupCompleted()
        appState.value =
            if (completed) AppState(Screen.Home, user, listOf(Screen.Home))
            else AppState(Screen.InitialSetup, user, listOf(Screen.InitialSetup))
    }
}

private fun navigate(
    appState: MutableState<AppState>,
    navigationHandoff: MutableState<Screen?>,
    target: Screen,
    reset: Boolean = false
) {
    // Without reset, navigating to the current screen does nothing. With reset it always proceeds,
    // for example turning [Home, A] into [B].
    if (!reset && target == currentAppState(appState).screen) return
    val nextStack: List<Screen> = if (reset) {
        listOf(target)
    } else if (currentAppState(appState).stack.lastOrNull() == target) {
        currentAppState(appState).stack
    } else {
        currentAppState(appState).stack + target
    }
    // The handoff holds the target only for a non-reset navigation where
    // target.usesNavigationHandoff() holds; otherwise it is cleared.
    setNavigationHandoff(navigationHandoff, if (!reset && target.usesNavigationHandoff()) target else null)
    setAppState(appState, currentAppState(appState).copy(screen = target, stack = nextStack))
}

private fun navigatePrimary(
    appState: MutableState<AppState>,
    navigationHandoff: MutableState<Screen?>,
    target: Screen
) {
    // This is a no-op only when already on the target with a single-entry stack; being on the
    // target with a deeper stack still collapses it to [target].
    if (target == currentAppState(appState).screen && currentAppState(appState).stack.size == 1) return
    setNavigationHandoff(navigationHandoff, null)
    setAppState(appState, currentAppState(appState).copy(screen = target, stack = listOf(target)))
}

private fun subscriptionBlockedNotice(delegate: MutableState<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

private fun setSubscriptionBlockedNotice(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun workBlockedNotice(delegate: MutableState<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

private fun setWorkBlockedNotice(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

internal fun back(
    appState: MutableState<AppState>,
    navigationHandoff: MutableState<Screen?>
) {
    // With one entry or an empty stack there is nothing to return to, which also keeps
    // trimmed.last() from running on an empty list. For example, [Home, A, B] becomes [Home, A]
    // with screen A.
    if (currentAppState(appState).stack.size <= 1) return
    setNavigationHandoff(navigationHandoff, null)
    val trimmed = currentAppState(appState).stack.dropLast(1)
    setAppState(appState, currentAppState(appState).copy(screen = trimmed.last(), stack = trimmed))
}

// Entry points for the callback classes in the other ui files (PelbevexAppBack*, *Action*), which
// cannot reach the private navigation functions of this file.
internal fun pelbevexAppBack(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) =
    back(state, navigationHandoff)

internal fun pelbevexAppNavigatePrimary(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>, screen: Screen) =
    navigatePrimary(state, navigationHandoff, screen)

internal fun pelbevexAppOpenRouteKey(
    subscriptionBlockedNotice: MutableState<Boolean>,
    workBlockedNotice: MutableState<Boolean>,
    state: MutableState<AppState>,
    navigationHandoff: MutableState<Screen?>,
    key: String,
) = openRouteKey(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff, key)

// The back callback handed to every screen.
private fun backHandler(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>): () -> Unit =
    PelbevexAppBackAction50(state, navigationHandoff)

// The route-key navigator handed to screens that open other sections: each key passes the
// subscription and work checks of openRouteKey before it navigates.
private fun guardedNavigator(
    subscriptionBlockedNotice: MutableState<Boolean>,
    workBlockedNotice: MutableState<Boolean>,
    state: MutableState<AppState>,
    navigationHandoff: MutableState<Screen?>,
): (String) -> Unit = PelbevexAppOpenRouteKeyAction8(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff)


/*
 * Turns a route key, a plain string, into one navigation call. The function first passes the key
 * to two access checks, and if either refuses it, raises the matching notice flag and stops. An
 * allowed key then goes through three tiers: an "Engine:" prefix test, a long table of exact keys,
 * and a second set of prefix rules. Anything still unmatched ends on a generic module screen.
 * Every branch hands the same state and navigationHandoff holders to navigate or navigatePrimary,
 * together with the chosen Screen. This function reads state.value only for the owner test and
 * writes nothing but the two notice flags.
 */
// Maps a route key string to the matching screen, after the subscription and work checks pass.
fun openRouteKey(subscriptionBlockedNotice: MutableState<Boolean>, workBlockedNotice: MutableState<Boolean>, state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>, key: String) {
    // The subscription check runs first and sees the raw key with any prefix still on it, so
    // "Engine:" and other prefixed keys are judged by their full text, not by the part after the
    // colon. When a key fails both checks, only the subscription notice is raised, because the
    // function returns here before the work check is reached.
    if (!com.pelbevex.erp.feature.modules.routeAllowedBySubscription(key)) {
        // The flag is only ever set to true here, and nothing in this function clears it, so
        // whatever shows the notice must reset it. Setting it while it is already true leaves the
        // value as it was.
        subscriptionBlockedNotice.value = true
        // Returning here means neither navigate nor navigatePrimary is called, so the current
        // screen and navigationHandoff stay exactly as they were before the key arrived.
        return
    }
    // The work check is reached only for keys the subscription check accepted. It also receives
    // the full, unstripped key, so any prefixed route is judged under its complete text.
    if (!com.pelbevex.erp.feature.modules.routeAllowedByWork(key)) {
        // This flag is kept apart from the subscription flag, so the caller can tell the two
        // refusals apart. Like that flag, it is only set here and never reset.
        workBlockedNotice.value = true
        // Stops before any screen is chosen, matching the subscription refusal above, so a refused
        // key never changes navigation state.
        return
    }

    // Engine keys are tested before the exact-key table because their suffix is open-ended and
    // could not be listed there. The test is case-sensitive and needs the colon, so keys such as
    // "Engines" or "EngineHealth" fall through to the table instead. For example, "Engine:Stock"
    // opens Screen.EngineOpen("Stock").
    if (key.startsWith("Engine:")) {
        // removePrefix strips exactly one leading "Engine:", so the id is everything after it,
        // later colons included. "Engine:a:b" passes "a:b", and a bare "Engine:" passes an empty
        // id.
        navigate(state, navigationHandoff, Screen.EngineOpen(key.removePrefix("Engine:")))
        // The return skips the table below. Without it, the same key would match no exact entry
        // and no later prefix, reach the final fallback, and navigate a second time, to
        // Screen.Module.
        return
    }

    // Exact, case-sensitive string equality picks the branch. Several keys share one target:
    // "Engines" and "EngineHealth" both open Screen.Engines, "AccountingChart" and
    // "AccountingExisting" both open the Chart page, "InventoryCategories" and
    // "InventoryStoreCategories" both open StoreCategories, and "HrMeetings" opens the general
    // Meetings screen. Page names are not always derived from the key ("HrBiometricDevices" gives
    // "Devices", "InvoiceTemplates" gives "Sales"), so read the table rather than infer a name.
    // Only "Inventory" and "Profile" use navigatePrimary, and only "Home" passes reset = true.
    when (key) {
        "Dashboard" -> navigate(state, navigationHandoff, Screen.Dashboard)
        "Home" -> navigate(state, navigationHandoff, Screen.Home, reset = true)
        "Decisions" -> navigate(state, navigationHandoff, Screen.ModuleHub("Decisions"))
        // Decision tools open with the key minus its "Dec" prefix.
        "DecAssign" -> navigate(state, navigationHandoff, Screen.Decisions("Assign"))
        "DecLp" -> navigate(state, navigationHandoff, Screen.Decisions("Lp"))
        "DecSimulation" -> navigate(state, navigationHandoff, Screen.Decisions("Simulation"))
        "DecProject" -> navigate(state, navigationHandoff, Screen.Decisions("Project"))
        "DecTransport" -> navigate(state, navigationHandoff, Screen.Decisions("Transport"))
        "DecBayes" -> navigate(state, navigationHandoff, Screen.Decisions("Bayes"))
        "DecForecast" -> navigate(state, navigationHandoff, Screen.Decisions("Forecast"))
        "DecQueue" -> navigate(state, navigationHandoff, Screen.Decisions("Queue"))
        "DecMarkov" -> navigate(state, navigationHandoff, Screen.Decisions("Markov"))
        "DecInventory" -> navigate(state, navigationHandoff, Screen.Decisions("Inventory"))
        "DecMatrix" -> navigate(state, navigationHandoff, Screen.Decisions("Matrix"))
        "DecGames" -> navigate(state, navigationHandoff, Screen.Decisions("Games"))
        "DecTopsis" -> navigate(state, navigationHandoff, Screen.Decisions("Topsis"))
        "DecAhp" -> navigate(state, navigationHandoff, Screen.Decisions("Ahp"))
        "DecTree" -> navigate(state, navigationHandoff, Screen.Decisions("Tree"))
        "DecOverview" -> navigate(state, navigationHandoff, Screen.Decisions("Overview"))
        "DecCases" -> navigate(state, navigationHandoff, Screen.Decisions("Cases"))
        "DecLibrary" -> navigate(state, navigationHandoff, Screen.Decisions("Library"))
        "DecGuide" -> navigate(state, navigationHandoff, Screen.Decisions("Guide"))
        "Sustainability" -> navigate(state, navigationHandoff, Screen.ModuleHub("Sustainability"))
        "SusDashboard" -> navigate(state, navigationHandoff, Screen.Sustainability("Dashboard"))
        "SusCompliance" -> navigate(state, navigationHandoff, Screen.Sustainability("Compliance"))
        "SusSafety" -> navigate(state, navigationHandoff, Screen.Sustainability("Safety"))
        "SusResources" -> navigate(state, navigationHandoff, Screen.Sustainability("Resources"))
        "SusCarbon" -> navigate(state, navigationHandoff, Screen.Sustainability("Carbon"))
        "SusMateriality" -> navigate(state, navigationHandoff, Screen.Sustainability("Materiality"))
        "SusGovernance" -> navigate(state, navigationHandoff, Screen.Sustainability("Governance"))
        "RealEstate" -> navigate(state, navigationHandoff, Screen.ModuleHub("RealEstate"))
        "EstateDashboard" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Dashboard"))
        "EstateLands" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Lands"))
        "EstateBuildings" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Buildings"))
        "EstateUnits" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Units"))
        "EstateContracts" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Contracts"))
        "Franchise", "OnlineStore", "Ideas", "Workforce",
        "Advisory", "AdministrativeTools", "Universities", "GeoCommerce",
        "Feasibility" -> navigate(state, navigationHandoff, Screen.ModuleHub(key))
        "Governance" -> navigate(state, navigationHandoff, Screen.ModuleHub("Governance"))
        "FinancialManagement" -> navigate(state, navigationHandoff, Screen.FinancialManagement())
        "Engines" -> navigate(state, navigationHandoff, Screen.Engines)
        "EngineHealth" -> navigate(state, navigationHandoff, Screen.Engines)
        "Onboarding" -> navigate(state, navigationHandoff, Screen.Onboarding)
        "Trash" -> navigate(state, navigationHandoff, Screen.Trash)
        "LanguageInput" -> navigate(state, navigationHandoff, Screen.LanguageInput)
        "RealtimeVoice" -> navigate(state, navigationHandoff, Screen.RealtimeVoice)
        "SmartAssistant" -> navigate(state, navigationHandoff, Screen.Assistant)
        "CompanyMail" -> navigate(state, navigationHandoff, Screen.CompanyMail)
        "ContactCompany" -> navigate(state, navigationHandoff, Screen.ContactCompany)
        "SupportTickets" -> navigate(state, navigationHandoff, Screen.SupportTickets)
        "Courses" -> navigate(state, navigationHandoff, Screen.Courses)
        "Projects" -> navigate(state, navigationHandoff, Screen.Projects)
        "ESign" -> navigate(state, navigationHandoff, Screen.ESign)
        "ArchStudio" -> navigate(state, navigationHandoff, Screen.ArchStudio)
        "Meetings" -> navigate(state, navigationHandoff, Screen.Meetings)
        "MeetingAudio" -> navigate(state, navigationHandoff, Screen.MeetingAction("audio"))
        "MeetingVideo" -> navigate(state, navigationHandoff, Screen.MeetingAction("video"))
        "MeetingSchedule" -> navigate(state, navigationHandoff, Screen.MeetingAction("schedule"))
        "Templates" -> navigate(state, navigationHandoff, Screen.Templates())
        "PosTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Pos"))
        "InventoryTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Inventory"))
        "PurchaseTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Purchases"))
        "LabelTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Labels"))
        "TemplatesLibrary" -> navigate(state, navigationHandoff, Screen.Templates("Library"))
        "TemplatesDesigner" -> navigate(state, navigationHandoff, Screen.Templates("Designer"))
        "InvoiceTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Sales"))
        "FinanceTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Finance"))
        "ExcelTemplates" -> navigate(state, navigationHandoff, Screen.Spreadsheets("Templates"))
        "Excel" -> navigate(state, navigationHandoff, Screen.Spreadsheets())
        "ExcelWorkbooks" -> navigate(state, navigationHandoff, Screen.Spreadsheets("Workbooks"))
        "ExcelImport" -> navigate(state, navigationHandoff, Screen.Spreadsheets("Import"))
        "ExcelExport" -> navigate(state, navigationHandoff, Screen.Spreadsheets("Export"))
        "Medical" -> navigate(state, navigationHandoff, Screen.ModuleHub("Medical"))
        "MedDashboard" -> navigate(state, navigationHandoff, Screen.Medical("Dashboard"))
        "MedAfya" -> navigate(state, navigationHandoff, Screen.Medical("Afya"))
        "HumanResources" -> navigate(state, navigationHandoff, Screen.HumanResources)
        "HrAttendance" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Attendance"))
        "HrBranches" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Branches"))
        "HrDocuments" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Documents"))
        "HrLeaves" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Leaves"))
        "HrOrganization" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Organization"))
        "HrPayroll" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Payroll"))
        "HrPerformance" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Performance"))
        "HrReports" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Reports"))
        "HrRewards" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Rewards"))
        "HrLoans" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Loans"))
        "HrBiometricDevices" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Devices"))
        "HrEmployees" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Employees"))
        "HrEmployeesApp" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("EmployeesApp"))
        "HrMeetings" -> navigate(state, navigationHandoff, Screen.Meetings)
        "MedRecords" -> navigate(state, navigationHandoff, Screen.Medical("Records"))
        "MedPatients" -> navigate(state, navigationHandoff, Screen.Medical("Patients"))
        "MedVisits" -> navigate(state, navigationHandoff, Screen.Medical("Visits"))
        "MedPharmacy" -> navigate(state, navigationHandoff, Screen.Medical("Pharmacy"))
        "MedLab" -> navigate(state, navigationHandoff, Screen.Medical("Lab"))
        "MedExams" -> navigate(state, navigationHandoff, Screen.Medical("Exams"))
        "MedEquipment" -> navigate(state, navigationHandoff, Screen.Medical("Equipment"))
        "MedInsurance" -> navigate(state, navigationHandoff, Screen.Medical("Insurance"))
        "MedProviders" -> navigate(state, navigationHandoff, Screen.Medical("Providers"))
        "MedCommunity" -> navigate(state, navigationHandoff, Screen.Medical("Community"))
        "MedOverview" -> navigate(state, navigationHandoff, Screen.Medical("Overview"))
        "MedGuide" -> navigate(state, navigationHandoff, Screen.Medical("Guide"))
        "GovPins" -> navigate(state, navigationHandoff, Screen.Governance("Pins"))
        "GovCountries" -> navigate(state, navigationHandoff, Screen.Governance("Countries"))
        "Marketing" -> navigate(state, navigationHandoff, Screen.ModuleHub("Marketing"))
        "MarketingStrategy" -> navigate(state, navigationHandoff, Screen.Marketing("Strategy"))
        "MarketingMix" -> navigate(state, navigationHandoff, Screen.Marketing("Mix"))
        "MarketingDigital" -> navigate(state, navigationHandoff, Screen.Marketing("Digital"))
        "CustomerGroups" -> navigate(state, navigationHandoff, Screen.CustomerGroups)
        "MarketingCrm" -> navigate(state, navigationHandoff, Screen.Marketing("Crm"))
        "Notifications" -> navigate(state, navigationHandoff, Screen.Notifications)
        "AutomationTasks" -> navigate(state, navigationHandoff, Screen.AutomationTasks)
        "Trade" -> navigate(state, navigationHandoff, Screen.ModuleHub("Trade"))
        "OnlineStoreSettings" -> navigate(state, navigationHandoff, Screen.OnlineStoreSettings)
        "StoreDashboard" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Dashboard"))
        "StoreOrders" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Orders"))
        "StoreCustomers" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Customers"))
        "StoreCoupons" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Coupons"))
        "StoreDeals" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Deals"))
        "StoreReturns" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Returns"))
        "StoreReviews" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Reviews"))
        "StoreQuestions" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Questions"))
        "StoreMessages" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Messages"))
        "Barcodes" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Barcodes"))
        "About" -> navigate(state, navigationHandoff, Screen.About)
        "LiveTalk" -> navigate(state, navigationHandoff, Screen.LiveTalk)
        "Parity" -> navigate(state, navigationHandoff, Screen.Parity)
        "OwnerApprovals" -> {
            // System owners see the approvals page; everyone else lands on the subscription page.
            val owner = state.value.user?.isSystemOwner == true
            // The owner test reads state.value at the moment of the call. Because of the ?. call
            // followed by == true, a missing user or a null flag both count as not owner. The
            // access checks above ran against "OwnerApprovals", so a non-owner reaches the same
            // PlatformCenter("Subscription") page that the "Subscription" key opens, but under
            // this key's permissions.
            navigate(state, navigationHandoff,
                Screen.PlatformCenter(if (owner) "Approvals" else "Subscription"))
        }
        "Products" -> navigate(state, navigationHandoff, Screen.Products)
        "Transport" -> navigate(state, navigationHandoff, Screen.Transport)
        "Subscription" -> navigate(state, navigationHandoff, Screen.PlatformCenter("Subscription"))
        "Transactions" -> navigate(state, navigationHandoff, Screen.PlatformCenter("Transactions"))
        "Messages" -> navigate(state, navigationHandoff, Screen.PlatformCenter("Messages"))
        "AutoMessaging" -> navigate(state, navigationHandoff, Screen.AutoMessaging)
        "Connectors" -> navigate(state, navigationHandoff, Screen.Connectors)
        "AppDownloads" -> navigate(state, navigationHandoff, Screen.PlatformCenter("Downloads"))
        "Inventory" -> navigatePrimary(state, navigationHandoff, Screen.Inventory)
        "Warehouses" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Warehouses"))
        "StockReceipts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Receipts"))
        "StockIssues" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Issues"))
        "StockTransfers" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Transfers"))
        "InventoryCounts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Counts"))
        "InventoryCategories" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("StoreCategories"))
        "InventoryStoreCategories" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("StoreCategories"))
        "InventoryUnits" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Units"))
        "InventoryBrands" -> navigate(state, navigationHandoff, Screen.InventoryBrands)
        "InventoryHoldingCosts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("HoldingCosts"))
        "InventoryAccountingLink" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Link"))
        "InventoryAccountingSettings" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("AccountingSettings"))
        "PosShifts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Shifts"))
        "SalesReturns" -> navigate(state, navigationHandoff, Screen.SalesReturns)
        "ProductSales" -> navigate(state, navigationHandoff, Screen.ProductSales)
        "SalesReport" -> navigate(state, navigationHandoff, Screen.SalesReport)
        "Imports" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Imports"))
        "DesignPrints" -> navigate(state, navigationHandoff, Screen.DesignPrints)
        "DesignPrintOrders" -> navigate(state, navigationHandoff, Screen.DesignPrintOrders)
        "DesignCanvas" -> navigate(state, navigationHandoff, Screen.DesignCanvas)
        "DesignBrand" -> navigate(state, navigationHandoff, Screen.DesignBrand)
        "DesignPhotos" -> navigate(state, navigationHandoff, Screen.DesignPhotos)
        "DesignBuildings" -> navigate(state, navigationHandoff, Screen.DesignBuildings)
        "DesignFromData" -> navigate(state, navigationHandoff, Screen.DesignFromData)
        "DesignProfiles" -> navigate(state, navigationHandoff, Screen.DesignProfiles)
        "Design" -> navigate(state, navigationHandoff, Screen.ModuleHub("Design"))
        "Customers" -> navigate(state, navigationHandoff, Screen.Customers)
        "CustomerGroupPrices" -> navigate(state, navigationHandoff, Screen.CustomerGroupPrices)
        "Suppliers" -> navigate(state, navigationHandoff, Screen.Suppliers)
        "SupplierAnalysis" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Suppliers"))
        "Sales" -> navigate(state, navigationHandoff, Screen.Sales)
        "PointOfSale" -> navigate(state, navigationHandoff, Screen.PointOfSale)
        "CashierCustody" -> navigate(state, navigationHandoff, Screen.CashierCustody)
        "SalesInvoices" -> navigate(state, navigationHandoff, Screen.SalesInvoices)
        "CancelledSalesInvoices" -> navigate(state, navigationHandoff, Screen.CancelledSalesInvoices)
        "SmartPurchaseRecommendations" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Recommendations"))
        "SalesOrders" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("SalesOrders"))
        "SalesQuotations" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("SalesQuotations"))
        "Promotions" -> navigate(state, navigationHandoff, Screen.Promotions)
        "PosDiscountTax" -> navigate(state, navigationHandoff, Screen.PosPolicy)
        "PaymentDevices" -> navigate(state, navigationHandoff, Screen.PaymentDevices)
        "Purchases" -> navigate(state, navigationHandoff, Screen.Purchases)
        "PurchaseEntry" -> navigate(state, navigationHandoff, Screen.PurchaseEntry(true))
        "PurchaseCosts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("PurchaseCosts"))
        "PurchaseExpenses" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Expenses"))
        "PurchaseReturns" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseReturns"))
        "PurchaseOrders" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseOrders"))
        "PurchaseRequisitions" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseRequisitions"))
        "PurchaseBudgets" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseBudgets"))
        "PurchasePlanning" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Planning"))
        "QuantityAnalysis" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Quantities"))
        "ItemRequests" -> navigate(state, navigationHandoff, Screen.ItemRequests)
        "Printers" -> navigate(state, navigationHandoff, Screen.Printers)
        "Manufacturing" -> navigate(state, navigationHandoff, Screen.Manufacturing)
        "FactoryProducts" -> navigate(state, navigationHandoff, Screen.Factory("Products"))
        "FactoryOrders" -> navigate(state, navigationHandoff, Screen.Factory("Orders"))
        "FactoryQuality" -> navigate(state, navigationHandoff, Screen.Factory("Quality"))
        "FactoryResources" -> navigate(state, navigationHandoff, Screen.Factory("Resources"))
        "FactoryFloor" -> navigate(state, navigationHandoff, Screen.Factory("Floor"))
        "FactoryTrace" -> navigate(state, navigationHandoff, Screen.Factory("Trace"))
        "MfgOrders" -> navigate(state, navigationHandoff, Screen.ManufacturingPage("Orders"))
        "MfgBom" -> navigate(state, navigationHandoff, Screen.ManufacturingPage("Bom"))
        "MfgCosts" -> navigate(state, navigationHandoff, Screen.ManufacturingPage("Costs"))
        "MfgReports" -> navigate(state, navigationHandoff, Screen.ManufacturingPage("Reports"))
        "Accounting" -> navigate(state, navigationHandoff, Screen.Accounting)
        "AccountingChart" -> navigate(state, navigationHandoff, Screen.AccountingPage("Chart"))
        "AccountingExisting" -> navigate(state, navigationHandoff, Screen.AccountingPage("Chart"))
        "AccountingJournals" -> navigate(state, navigationHandoff, Screen.AccountingPage("Journals"))
        "AccountingVouchers" -> navigate(state, navigationHandoff, Screen.AccountingPage("Vouchers"))
        "AccountingLedger" -> navigate(state, navigationHandoff, Screen.AccountingPage("Ledger"))
        "AccountingTrial" -> navigate(state, navigationHandoff, Screen.AccountingPage("Trial"))
        "AccountingIncome" -> navigate(state, navigationHandoff, Screen.AccountingPage("Income"))
        "AccountingPosition" -> navigate(state, navigationHandoff, Screen.AccountingPage("Position"))
        "AccountingEquity" -> navigate(state, navigationHandoff, Screen.AccountingPage("Equity"))
        "AccountingCashFlow" -> navigate(state, navigationHandoff, Screen.AccountingPage("CashFlow"))
        "AccountingNotes" -> navigate(state, navigationHandoff, Screen.AccountingPage("Notes"))
        "AccountingReceipt" -> navigate(state, navigationHandoff, Screen.AccountingPage("Receipt"))
        "AccountingPayment" -> navigate(state, navigationHandoff, Screen.AccountingPage("Payment"))
        "AccountingCostCenters" -> navigate(state, navigationHandoff, Screen.AccountingPage("CostCenters"))
        "Users" -> navigate(state, navigationHandoff, Screen.UserAccess)
        "Reports" -> navigate(state, navigationHandoff, Screen.Reports)
        "Settings" -> navigate(state, navigationHandoff, Screen.Settings)
        "AppLock" -> navigate(state, navigationHandoff, Screen.AppLockSettings)
        "Profile" -> navigatePrimary(state, navigationHandoff, Screen.Profile)
        "AdminToolsHome" -> navigate(state, navigationHandoff, Screen.AdministrativeTools())
        // Keys outside the fixed list are resolved by their prefix, falling back to a generic module screen.
        else -> when {
            // Prefix rules run only after every exact key has missed, and they are tried in this
            // order. No prefix here begins another, so at most one can match.
            // "FinancialPage:Budget" opens Screen.FinancialManagement("Budget"), the same screen
            // the exact "FinancialManagement" key opens with no argument.
            key.startsWith("FinancialPage:") ->
                navigate(state, navigationHandoff, Screen.FinancialManagement(key.removePrefix("FinancialPage:")))
            // Unlike most prefixes, this one is rewritten rather than dropped. "GovCountry:X"
            // becomes Screen.Governance("Country:X"), so the Governance screen receives a
            // "Country:" form alongside the plain page names "Pins" and "Countries" from the exact
            // table.
            key.startsWith("GovCountry:") ->
                navigate(state, navigationHandoff, Screen.Governance("Country:${key.removePrefix("GovCountry:")}"))
            // Rewritten the same way: "DecLesson:X" becomes Screen.Decisions("Lesson:X"). It
            // shares the Decisions screen with the tool names produced by the "Dec" keys above,
            // told apart by the "Lesson:" part.
            key.startsWith("DecLesson:") ->
                navigate(state, navigationHandoff, Screen.Decisions("Lesson:${key.removePrefix("DecLesson:")}"))
            // The colon matters here. The bare "Trade" key was matched earlier and opens
            // ModuleHub("Trade"), while "Trade:X" opens Screen.TradeMarket("X") with the suffix
            // alone.
            key.startsWith("Trade:") ->
                navigate(state, navigationHandoff, Screen.TradeMarket(key.removePrefix("Trade:")))
            // "Platform:X" opens Screen.GlobalPlatform("X"), which is reached only through this
            // prefix. The exact "Subscription", "Transactions", "Messages" and "AppDownloads" keys
            // open PlatformCenter instead.
            key.startsWith("Platform:") ->
                navigate(state, navigationHandoff, Screen.GlobalPlatform(key.removePrefix("Platform:")))
            // "DesignSection:X" opens Screen.DesignSection("X"). This route is separate from the
            // fixed Design screens and from the "Design" hub listed in the table.
            key.startsWith("DesignSection:") ->
                navigate(state, navigationHandoff, Screen.DesignSection(key.removePrefix("DesignSection:")))
            // Pairs with the exact "AdminToolsHome" key, which calls Screen.AdministrativeTools()
            // with no argument, while "AdminTool:X" passes "X". "AdminToolsHome" can never land
            // here, since it has no colon and was matched earlier. A key that matches nothing at
            // all, including a misspelled one, still navigates, to Screen.Module with the full
            // key, so a typo shows as a generic module rather than an error.
            key.startsWith("AdminTool:") ->
                navigate(state, navigationHandoff, Screen.AdministrativeTools(key.removePrefix("AdminTool:")))
            else -> navigate(state, navigationHandoff, Screen.Module(key))
        }
    }
}


/*
 * Renders the one screen that the app's navigation state currently points at. It first resolves
 * the stored screen against the session, then shows a loading skeleton while a handoff to that
 * screen is pending, and otherwise picks the matching feature composable. Every transition writes
 * the shared MutableState<AppState>. Some writes replace the state directly with a one-entry
 * stack; the rest go through navigate, navigatePrimary, backHandler, guardedNavigator and
 * openRoute, which all receive navigationHandoff too. Sign-in always goes through
 * enterAuthenticated, sign-out callbacks return to Login with no user, and the remaining state
 * holders feed the guarded navigator and the profile completion prompt.
 */
/**
 * Runs again on every recomposition, and each branch reads state.value, so any write to state or
 * navigationHandoff redraws with the new screen. The callbacks built here capture the MutableState
 * holders, not their current values, so when a user taps they act on whatever the state is at that
 * moment.
 */
@Composable
internal fun PelbevexAppContent(
    hasAuthenticatedSession: Boolean,
    graph: AppGraph,
    state: MutableState<AppState>,
    appLockController: AppLockController,
    appScope: CoroutineScope,
    navigationHandoff: MutableState<Screen?>,
    subscriptionBlockedNotice: MutableState<Boolean>,
    workBlockedNotice: MutableState<Boolean>,
    accountProfile: MutableState<AccountProfile?>,
    completionOpen: MutableState<Boolean>,
) {
    // The stored screen is not rendered as is. SessionAccessPolicy.effectiveScreen decides from it
    // and hasAuthenticatedSession which screen to show, so the stack may name a screen that is
    // swapped out here. The handoff check and the when below both use this resolved value, never
    // state.value.screen.
    val screen = SessionAccessPolicy.effectiveScreen(state.value.screen, hasAuthenticatedSession)
    // While a navigation handoff to this screen is pending, show its skeleton instead of the screen.
    if (navigationHandoff.value == screen) {
        // The preset is derived from the same resolved screen, so the placeholder belongs to the
        // screen that takes its place once navigationHandoff changes.
        PelbevexNavigationSkeleton(screen.navigationSkeletonPreset())
    } else {
        // Each branch maps one Screen to its feature composable. Object screens pass graph and the
        // current user. Screens matched with is also pass the page, tab, section, key, id or
        // action carried by the instance, so one composable can open at different places; for
        // example ModuleHub and Module both receive screen.key. A new Screen type needs its own
        // branch here.
        when (screen) {
            // Splash has two exits. The first callback starts onboarding, and the trailing lambda
            // receives the user found at startup, or null when there is none.
            Screen.Splash -> SplashScreen(
                graph,
                {
                    // Resets like this one replace the whole state at once: the new screen, no
                    // user, and a stack holding only that screen, so nothing from before stays in
                    // the history.
                    state.value = AppState(Screen.Onboarding, null, listOf(Screen.Onboarding))
                }
            ) { user ->
                if (user == null) {
                    // A null user means there is no session to restore, so the flow goes to Login
                    // instead of entering the app.
                    state.value = AppState(Screen.Login, null, listOf(Screen.Login))
                } else {
                    // A restored user takes the same enterAuthenticated path as a fresh login,
                    // together with the lock controller, scope, graph and state, so both entries
                    // behave alike.
                    enterAuthenticated(appLockController, appScope, graph, state, user)
                }
            }
            // When onboarding finishes, the app moves to Login with a fresh one-entry stack and no
            // user.
            Screen.Onboarding -> OnboardingScreen(
                graph,
                { state.value = AppState(Screen.Login, null, listOf(Screen.Login)) }
            )
            // A successful login hands the user to enterAuthenticated; the state change after
            // sign-in happens there, not in this lambda.
            Screen.Login -> LoginScreen(
                graph,
                { user -> enterAuthenticated(appLockController, appScope, graph, state, user) }
            )
            Screen.InitialSetup -> InitialSetupScreen(
                graph,
                {
                    // The user is read when the callback fires, not when this screen was composed,
                    // so a user stored in the state after setup appeared is still seen.
                    val user = state.value.user
                    if (user != null) {
                        // With a user present, setup ends on Home with a one-entry stack, which
                        // drops setup from the history.
                        state.value = AppState(Screen.Home, user, listOf(Screen.Home))
                    } else {
                        // With no user in the state, setup cannot lead into the app, so the flow
                        // falls back to Login.
                        state.value = AppState(Screen.Login, null, listOf(Screen.Login))
                    }
                }
            )
            // Home gets three navigators: navigate for targets it names, navigatePrimary, and
            // guardedNavigator. Only guardedNavigator is also handed the subscription and work
            // notice states.
            Screen.Home -> HomeScreen(
                graph,
                state.value.user,
                { target -> navigate(state, navigationHandoff, target) },
                { target -> navigatePrimary(state, navigationHandoff, target) },
                guardedNavigator(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff),
                {
                    // The lock controller is told about the sign-out before the state moves to
                    // Login. Settings and UserAccess follow the same order.
                    appLockController.onSignedOut()
                    state.value = AppState(Screen.Login, null, listOf(Screen.Login))
                }
            )
            // The dashboard needs only data, the user and a back handler; it has no navigation
            // callbacks of its own.
            Screen.Dashboard -> IndicatorsBoard(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Home, Inventory and Profile are reached through navigatePrimary, while Sales uses
            // navigate. These are two separate helpers, so keep that split when adding or moving a
            // callback. Other targets go through the guarded navigator.
            Screen.Modules -> ModulesScreen(
                { navigatePrimary(state, navigationHandoff, Screen.Home) },
                guardedNavigator(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff),
                { navigatePrimary(state, navigationHandoff, Screen.Home) },
                { navigatePrimary(state, navigationHandoff, Screen.Inventory) },
                { navigate(state, navigationHandoff, Screen.Sales) },
                { navigatePrimary(state, navigationHandoff, Screen.Profile) }
            )
            // The last argument is true only when the stack holds exactly one entry. Assistant as
            // the only screen gives true; Home followed by Assistant gives a size of 2 and so
            // false.
            Screen.Assistant -> PelbevexAiScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                guardedNavigator(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff),
                state.value.stack.size == 1
            )
            // The realtime voice screen can open other screens, and it does so through the guarded
            // navigator, the same one Home uses.
            Screen.RealtimeVoice -> RealtimeVoiceScreen(
                graph,
                backHandler(state, navigationHandoff),
                guardedNavigator(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff)
            )
            // Live talk has no outward navigation; its only exit is the back handler.
            Screen.LiveTalk -> LiveTalkScreen(
                graph,
                backHandler(state, navigationHandoff)
            )
            // Settings links to many secondary screens, each through navigate with one fixed
            // target (in the order SettingsScreen declares them), and its last callback forwards any
            // route string to openAppOrRoute36 together with both notice states. The approvals
            // callback is passed only for a system owner. A null user makes the == true test false,
            // so the screen then receives null for that entry.
            Screen.Settings -> SettingsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                {
                    // The lock controller is notified first, then the state is replaced with a
                    // Login-only stack and no user.
                    appLockController.onSignedOut()
                    state.value = AppState(Screen.Login, null, listOf(Screen.Login))
                },
                { openUserAccess23(state, navigationHandoff) },
                { openAppLockSettings24(state, navigationHandoff) },
                { openSyncCenter25(state, navigationHandoff) },
                { openBackups26(state, navigationHandoff) },
                { openLanguageInput27(state, navigationHandoff) },
                { openSubscriptionCenter28(state, navigationHandoff) },
                if (state.value.user?.isSystemOwner == true) { { openApprovalsCenter29(state, navigationHandoff) } } else { null },
                { openPaymentDevices30(state, navigationHandoff) },
                { openPosPolicy31(state, navigationHandoff) },
                { openOnlineStoreSettings32(state, navigationHandoff) },
                { openStorePlatformAdmin33(state, navigationHandoff) },
                { openParity34(state, navigationHandoff) },
                { openAbout35(state, navigationHandoff) },
                { route -> openAppOrRoute36(state, navigationHandoff, subscriptionBlockedNotice, workBlockedNotice, route) }
            )
            // The language input screen takes only graph and a back handler, with no user.
            Screen.LanguageInput -> LanguageInputScreen(
                graph,
                backHandler(state, navigationHandoff)
            )
            // The store settings, support tickets and contact screens take graph, the current
            // user, which may be null, and a back handler.
            Screen.OnlineStoreSettings -> OnlineStoreSettingsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.SupportTickets -> SupportTicketsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.ContactCompany -> ContactCompanyScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            is Screen.Governance -> GovernanceScreen(
                screen.page,
                backHandler(state, navigationHandoff)
            )
            is Screen.Decisions -> DecisionScreen(
                graph,
                state.value.user,
                screen.page,
                backHandler(state, navigationHandoff)
            )
            is Screen.Medical -> MedicalScreen(
                graph,
                state.value.user,
                screen.page,
                backHandler(state, navigationHandoff),
                { target -> navigate(state, navigationHandoff, Screen.Medical(target)) }
            )
            is Screen.RealEstatePage -> RealEstateScreen(
                graph,
                state.value.user,
                screen.tab,
                backHandler(state, navigationHandoff),
                { target -> navigate(state, navigationHandoff, Screen.RealEstatePage(target)) }
            )
            is Screen.StoreAdminPage -> StoreManagementScreen(
                graph,
                state.value.user,
                screen.tab,
                backHandler(state, navigationHandoff),
                { target -> navigate(state, navigationHandoff, Screen.StoreAdminPage(target)) }
            )
            // The Medical, RealEstatePage and StoreAdminPage branches above change pages by
            // calling navigate with a new instance of their own Screen type holding the target.
            // Each page change is therefore a navigation step, not state kept inside the feature
            // screen.
            Screen.StorePlatformAdmin -> StorePlatformAdminScreen(
                graph,
                backHandler(state, navigationHandoff)
            )
            // Meetings has two entries. The plain object opens the screen with no action, and
            // MeetingAction below reopens the same composable with the action it carries.
            Screen.Meetings -> MeetingsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            is Screen.MeetingAction -> MeetingsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                screen.action
            )
            // Payment devices follows the usual shape of graph, user and back handler.
            Screen.PaymentDevices -> PaymentDevicesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // PosPolicy and Parity take only a back handler, with no graph or user.
            Screen.PosPolicy -> PosPolicyScreen(
                backHandler(state, navigationHandoff)
            )
            Screen.Parity -> ParityScreen(
                backHandler(state, navigationHandoff)
            )
            is Screen.PlatformCenter -> PlatformCenterScreen(
                graph,
                state.value.user,
                runCatching { PlatformTab.valueOf(screen.tab) }.getOrDefault(PlatformTab.Subscription),
                backHandler(state, navigationHandoff),
                {
                    // The PlatformCenter tab above is resolved with valueOf inside runCatching, so
                    // a name that is not a PlatformTab constant, such as "Foo", falls back to
                    // Subscription instead of throwing. Sign-out in this branch calls the auth
                    // repository's signOut and then resets the state to Login.
                    graph.authRepository.signOut()
                    state.value = AppState(Screen.Login, null, listOf(Screen.Login))
                }
            )
            // Profile uses navigatePrimary for Home, Modules and Inventory, and navigate for
            // Notifications, Meetings, Attention and SupportTickets. The days-left value is
            // non-null only when an account profile is loaded and marked pending. The completion
            // callback only sets completionOpen to true, so the prompt belongs to whatever code
            // reads that state. Its sign-out lambda only replaces the state with Login.
            Screen.Profile -> ProfileScreen(
                graph,
                state.value.user,
                appLockController,
                { navigatePrimary(state, navigationHandoff, Screen.Home) },
                { navigatePrimary(state, navigationHandoff, Screen.Home) },
                { navigatePrimary(state, navigationHandoff, Screen.Modules) },
                { navigatePrimary(state, navigationHandoff, Screen.Inventory) },
                { navigate(state, navigationHandoff, Screen.Notifications) },
                { navigate(state, navigationHandoff, Screen.Meetings) },
                { navigate(state, navigationHandoff, Screen.Attention) },
                { state.value = AppState(Screen.Login, null, listOf(Screen.Login)) },
                { navigate(state, navigationHandoff, Screen.SupportTickets) },
                accountProfile.value?.takeIf { it.pending }?.daysLeft,
                { completionOpen.value = true },
                { target -> navigate(state, navigationHandoff, target) }
            )
            // User access may sign the user out, so it gets the same sign-out callback as
            // Settings, next to its back handler.
            Screen.UserAccess -> UserAccessScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                {
                    // Same order as the other sign-out paths: the lock controller first, then the
                    // state reset to Login with no user.
                    appLockController.onSignedOut()
                    state.value = AppState(Screen.Login, null, listOf(Screen.Login))
                }
            )
            // The lock settings screen receives the shared lock controller itself, so changes made
            // there reach the same controller used at sign-in and sign-out.
            Screen.AppLockSettings -> AppLockSettingsScreen(
                graph,
                appLockController,
                backHandler(state, navigationHandoff)
            )
            // About can jump forward to Profile through navigate, and it still keeps its back
            // handler.
            Screen.About -> AboutScreen(
                graph,
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.Profile) }
            )
            // The sync, trash and company apps screens each take graph, user and a back handler.
            Screen.SyncCenter -> SyncCenterScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.Trash -> TrashScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Company apps opens Modules through navigate, not navigatePrimary, unlike Home and
            // Profile.
            Screen.CompanyApps -> CompanyAppsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.Modules) }
            )
            // The backup center follows the plain pattern with no outward links.
            Screen.Backups -> BackupCenterScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Sales links to its invoices, report and point-of-sale screens through navigate, so
            // back returns to Sales.
            Screen.Sales -> SalesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.SalesInvoices) },
                { navigate(state, navigationHandoff, Screen.SalesReport) },
                { navigate(state, navigationHandoff, Screen.PointOfSale) }
            )
            // Sales invoices and the sales report are leaf screens with only a back handler.
            Screen.SalesInvoices -> SalesInvoicesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.SalesReport -> SalesReportScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Point of sale links to customers, customer groups, group prices and sales returns
            // through navigate.
            Screen.PointOfSale -> PointOfSaleScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.Customers) },
                { navigate(state, navigationHandoff, Screen.CustomerGroups) },
                { navigate(state, navigationHandoff, Screen.CustomerGroupPrices) },
                { navigate(state, navigationHandoff, Screen.SalesReturns) }
            )
            // The customer and customer group screens below are leaf screens reached from point of
            // sale.
            Screen.Customers -> CustomersScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.CustomerGroups -> CustomerGroupsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.CustomerGroupPrices -> CustomerGroupPricesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Sales returns renders the POS returns composable, and ProductSales,
            // CancelledSalesInvoices and CashierCustody follow the same leaf pattern.
            Screen.SalesReturns -> PosSalesReturnsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.ProductSales -> ProductSalesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.CancelledSalesInvoices -> CancelledSalesInvoicesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.CashierCustody -> CashierCustodyScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Item requests is reachable from both Purchases and Inventory, and here it has only a
            // back handler.
            Screen.ItemRequests -> ItemRequestsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Connectors and CompanyMail both offer a jump to Assistant through navigate.
            Screen.Connectors -> ConnectorsScreen(
                graph,
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.Assistant) }
            )
            // CompanyMail gets the user's id instead of the user object; when there is no user,
            // the empty string is passed instead.
            Screen.CompanyMail -> CompanyMailScreen(
                graph,
                state.value.user?.id ?: "",
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.Assistant) }
            )
            // Promotions follows the plain pattern. The Marketing and Sustainability entries below
            // add the page carried by the screen.
            Screen.Promotions -> PromotionsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            is Screen.Marketing -> MarketingScreen(
                graph,
                state.value.user,
                screen.page,
                backHandler(state, navigationHandoff)
            )
            is Screen.Sustainability -> SustainabilityScreen(
                graph,
                state.value.user,
                screen.page,
                backHandler(state, navigationHandoff)
            )
            // Brands is reached from Inventory and has only a back handler.
            Screen.InventoryBrands -> BrandsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            is Screen.GlobalPlatform -> GlobalPlatformScreen(
                graph,
                state.value.user,
                screen.page,
                backHandler(state, navigationHandoff)
            )
            is Screen.TradeMarket -> TradeMarketScreen(
                graph,
                state.value.user,
                screen.section,
                backHandler(state, navigationHandoff),
                guardedNavigator(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff)
            )
            // Engines has two entries. The plain object opens the screen with no id, and
            // EngineOpen below passes its id to the same composable.
            Screen.Engines -> EnginesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            is Screen.EngineOpen -> EnginesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                screen.id
            )
            // Courses, AutoMessaging and Transport are leaf screens with graph, user and a back
            // handler.
            Screen.Courses -> CoursesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.AutoMessaging -> AutoMessagingScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.Transport -> TransportScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // The building and architecture studios share the plain pattern.
            Screen.DesignBuildings -> BuildingStudioScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.ArchStudio -> ArchStudioScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Print designs has two entries. DesignSection below reopens the same composable with
            // the section it carries.
            Screen.DesignPrints -> PrintDesignsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            is Screen.DesignSection -> PrintDesignsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                screen.section
            )
            // The photo studio takes only a back handler, with no graph or user.
            Screen.DesignPhotos -> PhotoStudioScreen(
                backHandler(state, navigationHandoff)
            )
            // Company profiles and the brand kit follow the plain pattern.
            Screen.DesignProfiles -> CompanyProfilesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.DesignBrand -> BrandKitScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // DesignCanvas, DesignFromData and ESign all render CanvasEditorScreen. The last two
            // differ from the plain canvas only by the fixed string passed as the final argument.
            Screen.DesignCanvas -> CanvasEditorScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // The same editor as DesignCanvas, given a fixed string argument.
            Screen.DesignFromData -> CanvasEditorScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                "business-prints"
            )
            // The same editor again, with a different fixed string.
            Screen.ESign -> CanvasEditorScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                "esign"
            )
            // Print orders is a leaf screen; the AdministrativeTools entry below passes the tool
            // carried by the screen.
            Screen.DesignPrintOrders -> PrintOrdersScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            is Screen.AdministrativeTools -> AdminToolsScreen(
                graph,
                state.value.user,
                screen.tool,
                backHandler(state, navigationHandoff)
            )
            // Products and Suppliers are leaf screens that Purchases and PurchaseEntry both link
            // to.
            Screen.Products -> ProductsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            Screen.Suppliers -> SuppliersScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Purchases links to Suppliers, Products, Inventory, ItemRequests and Reports through
            // navigate. PurchaseEntry below links back to Purchases, Suppliers and Products the
            // same way.
            Screen.Purchases -> PurchasesScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.Suppliers) },
                { navigate(state, navigationHandoff, Screen.Products) },
                { navigate(state, navigationHandoff, Screen.Inventory) },
                { navigate(state, navigationHandoff, Screen.ItemRequests) },
                { navigate(state, navigationHandoff, Screen.Reports) }
            )
            is Screen.PurchaseEntry -> PurchaseEntryScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.Purchases) },
                { navigate(state, navigationHandoff, Screen.Suppliers) },
                { navigate(state, navigationHandoff, Screen.Products) }
            )
            // Inventory reaches Home twice, plus Modules and Profile, through navigatePrimary, and
            // reaches ItemRequests, InventoryBrands and Purchases through navigate.
            Screen.Inventory -> InventoryScreen(
                graph,
                state.value.user,
                { navigatePrimary(state, navigationHandoff, Screen.Home) },
                { navigate(state, navigationHandoff, Screen.ItemRequests) },
                { navigate(state, navigationHandoff, Screen.InventoryBrands) },
                { navigatePrimary(state, navigationHandoff, Screen.Home) },
                { navigatePrimary(state, navigationHandoff, Screen.Modules) },
                { navigate(state, navigationHandoff, Screen.Purchases) },
                { navigatePrimary(state, navigationHandoff, Screen.Profile) }
            )
            // The plain Accounting entry uses the screen's defaults. AccountingPage below reopens
            // it with a tab resolved through valueOf, which falls back to Chart for names that are
            // not AccountingTab constants, along with a true flag and the page's createNew value.
            Screen.Accounting -> AccountingScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.Reports) }
            )
            is Screen.AccountingPage -> AccountingScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                { navigate(state, navigationHandoff, Screen.Reports) },
                runCatching { AccountingTab.valueOf(screen.tab) }.getOrDefault(AccountingTab.Chart),
                true,
                screen.createNew
            )
            is Screen.FinancialManagement -> FinancialManagementScreen(
                graph,
                state.value.user,
                screen.page,
                backHandler(state, navigationHandoff)
            )
            // The plain entry opens at "Dashboard". Every tab switch navigates to a
            // HumanResourcesPage holding the target, so switching from "Dashboard" to another tab
            // pushes a page that the branch below then renders.
            Screen.HumanResources -> HumanResourcesScreen(
                graph,
                state.value.user,
                "Dashboard",
                backHandler(state, navigationHandoff),
                { target -> navigate(state, navigationHandoff, Screen.HumanResourcesPage(target)) }
            )
            is Screen.HumanResourcesPage -> HumanResourcesScreen(
                graph,
                state.value.user,
                screen.tab,
                backHandler(state, navigationHandoff),
                { target -> navigate(state, navigationHandoff, Screen.HumanResourcesPage(target)) }
            )
            // Projects follows the plain pattern.
            Screen.Projects -> ProjectsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Manufacturing works like HumanResources: it opens at "Dashboard", and each tab
            // switch navigates to a ManufacturingPage that the branch below renders. Factory takes
            // only the page it carries.
            Screen.Manufacturing -> ManufacturingScreen(
                graph,
                state.value.user,
                "Dashboard",
                backHandler(state, navigationHandoff),
                { target -> navigate(state, navigationHandoff, Screen.ManufacturingPage(target)) }
            )
            is Screen.Factory -> FactoryScreen(
                graph,
                state.value.user,
                screen.page,
                backHandler(state, navigationHandoff)
            )
            is Screen.ManufacturingPage -> ManufacturingScreen(
                graph,
                state.value.user,
                screen.tab,
                backHandler(state, navigationHandoff),
                { target -> navigate(state, navigationHandoff, Screen.ManufacturingPage(target)) }
            )
            // Reports is the shared target of the Purchases, Accounting and AccountingPage links.
            Screen.Reports -> ReportsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff)
            )
            // Notifications, Attention and AutomationTasks get the guarded navigator, so any
            // screen they open goes through it rather than plain navigate.
            Screen.Notifications -> NotificationsScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                guardedNavigator(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff)
            )
            Screen.Attention -> AttentionScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                guardedNavigator(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff)
            )
            Screen.AutomationTasks -> AutomationTasksScreen(
                graph,
                state.value.user,
                backHandler(state, navigationHandoff),
                guardedNavigator(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff)
            )
            is Screen.CommercialDocuments -> CommercialDocumentsScreen(
                graph,
                state.value.user,
                screen.tab,
                backHandler(state, navigationHandoff)
            )
            is Screen.SupplyInventoryOps -> if (screen.tab in ProcurementPageKeys) {
                // A tab found in ProcurementPageKeys renders the procurement screen instead of
                // supply operations, even though both come from the same Screen type.
                ProcurementScreen(
                    graph,
                    state.value.user,
                    screen.tab,
                    backHandler(state, navigationHandoff)
                )
            } else {
                // Any tab not in ProcurementPageKeys falls through to the supply and inventory
                // operations screen.
                SupplyInventoryOpsScreen(
                    graph,
                    state.value.user,
                    screen.tab,
                    backHandler(state, navigationHandoff)
                )
            }
            is Screen.Spreadsheets -> SpreadsheetsScreen(
                graph,
                state.value.user,
                screen.tab,
                backHandler(state, navigationHandoff)
            )
            // Printers needs only the company name, an empty string when there is no user, and
            // takes no graph.
            Screen.Printers -> PrintersScreen(
                state.value.user?.companyName ?: "",
                backHandler(state, navigationHandoff)
            )
            is Screen.Templates -> TemplatesScreen(
                graph,
                state.value.user,
                screen.tab,
                backHandler(state, navigationHandoff)
            )
            is Screen.ModuleHub -> ModuleHubScreen(
                screen.key,
                backHandler(state, navigationHandoff),
                guardedNavigator(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff)
            )
            is Screen.Module -> ModuleScreen(
                screen.key,
                backHandler(state, navigationHandoff)
            )
        }
    }
}


/*
 * Each private helper builds one fixed Screen destination, forwarding the page string where it
 * takes one, and hands it to navigate along with the shared current-screen state and the nullable
 * handoff state. Several helpers produce the same destination, so callers can use whichever name
 * fits. Two extension functions then classify any Screen: usesNavigationHandoff decides whether it
 * is routed through the handoff, and navigationSkeletonPreset picks the loading layout. Both are
 * plain `when` lookups with a catch-all else, so a screen that isn't listed gets the default
 * result.
 */
private fun navigateToConnectors(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Connectors)
}

private fun navigateToSuppliers(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Suppliers)
}

private fun navigateToProducts(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

/**
 * The argument travels inside the Screen value; navigationSkeletonPreset matches
 * CommercialDocuments with `is`, so any argument, "PurchaseRequisitions" included, gets the TABLE
 * preset.
 */
private fun navigateToPurchaseRequisitions(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseRequisitions"))
}

/**
 * Same class as navigateToInventoryCounts with a different argument; both resolve to the TABLE
 * preset because the match ignores the argument.
 */
private fun navigateToSupplierInventoryOps(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Suppliers"))
}

private fun navigateToPurchaseEntry(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    // PurchaseEntry appears in neither `when`, so it goes through the handoff and falls to the
    // LIST skeleton.
    navigate(state, navigationHandoff, Screen.PurchaseEntry(true))
}

/**
 * Produces exactly the Screen.Suppliers value that navigateToSuppliers produces.
 */
private fun navigateToSuppliersList(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Suppliers)
}

private fun navigateToProductsList(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

private fun navigateToPurchases(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Purchases)
}

private fun navigateToProductsPage(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

private fun navigateToInventoryCounts(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Counts"))
}

/**
 * ModuleHub isn't listed in navigationSkeletonPreset, so this destination shows the LIST skeleton.
 */
private fun navigateToOnlineStore(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.ModuleHub("OnlineStore"))
}

private fun navigateToFinancialManagement(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.FinancialManagement())
}

private fun navigateToFinancialManagementPage(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>) {
    navigate(state, navigationHandoff, Screen.FinancialManagement())
}

/**
 * The caller's string is passed unchanged as the page argument; HumanResourcesPage and
 * ManufacturingPage both fall to the LIST skeleton.
 */
private fun navigateToHumanResources(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>, it: String) {
    navigate(state, navigationHandoff, Screen.HumanResourcesPage(it))
}

private fun navigateToHumanResourcesPage(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>, it: String) {
    navigate(state, navigationHandoff, Screen.HumanResourcesPage(it))
}

private fun navigateToManufacturing(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>, it: String) {
    navigate(state, navigationHandoff, Screen.ManufacturingPage(it))
}

private fun navigateToManufacturingPage(state: MutableState<AppState>, navigationHandoff: MutableState<Screen?>, it: String) {
    navigate(state, navigationHandoff, Screen.ManufacturingPage(it))
}

// Entry and top-level screens are shown directly; every other screen goes through the navigation handoff.
private fun Screen.usesNavigationHandoff(): Boolean = when (this) {
    // These singleton screens are matched by equality; no parameterized screen is listed, so every
    // helper above yields a destination that returns true.
    Screen.Splash,
    Screen.Onboarding,
    Screen.Login,
    Screen.InitialSetup,
    Screen.Home,
    Screen.Modules,
    Screen.Inventory,
    Screen.Profile,
    Screen.CompanyApps -> false

    else -> true
}

// Loading skeleton shown while navigating to a screen; screens not listed fall back to a list layout.
private fun Screen.navigationSkeletonPreset(): PelbevexSkeletonPreset = when (this) {
    // Branches are checked top to bottom and the first match wins, so Home gets DASHBOARD, and
    // FinancialManagement gets it whatever its arguments.
    Screen.Dashboard,
    Screen.Home,
    Screen.Reports,
    is Screen.FinancialManagement -> PelbevexSkeletonPreset.DASHBOARD

    // Inventory skips the handoff yet still has a preset, GRID, for whenever this function is
    // called on it.
    Screen.Modules,
    Screen.Products,
    Screen.Inventory,
    Screen.PointOfSale -> PelbevexSkeletonPreset.GRID

    // The `is` entries cover every instance of those classes, so a screen built with any argument
    // lands here.
    Screen.SalesInvoices,
    Screen.SalesReport,
    Screen.ProductSales,
    Screen.CancelledSalesInvoices,
    Screen.Promotions,
    is Screen.Marketing,
    is Screen.Factory,
    is Screen.Sustainability,
    is Screen.Medical,
    is Screen.Decisions,
    is Screen.Governance,
    is Screen.GlobalPlatform,
    is Screen.TradeMarket,
    Screen.CashierCustody,
    is Screen.CommercialDocuments,
    is Screen.SupplyInventoryOps,
    Screen.InventoryBrands,
    is Screen.AccountingPage,
    Screen.Accounting -> PelbevexSkeletonPreset.TABLE

    // Profile is also excluded from the handoff but maps to FORM here.
    Screen.Settings,
    Screen.Profile,
    Screen.OnlineStoreSettings,
    Screen.StorePlatformAdmin,
    Screen.PaymentDevices,
    Screen.PosPolicy,
    Screen.LanguageInput,
    Screen.AppLockSettings,
    Screen.About,
    is Screen.PlatformCenter -> PelbevexSkeletonPreset.FORM

    else -> PelbevexSkeletonPreset.LIST
}
