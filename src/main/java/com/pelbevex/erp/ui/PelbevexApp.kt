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
fun PelbevexApp(
    graph: AppGraph,
    appLockController: AppLockController,
    navigationState: PelbevexNavigationState
) {
    // Every effect below reads state.value at the moment it runs rather than capturing it at
    // composition, so it always sees the latest user and screen.
    val state = navigationState.current
    // SideEffect runs after each committed composition, so the report session always carries the
    // user from the latest applied state, including null after sign-out.
    SideEffect { ReportSession.setUser(state.value.user) }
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
            confirmButton = { WorkBlockedDialogContent(workBlockedNotice) },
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
        AlertDialog(onDismissRequest = { subscriptionBlockedNotice.value = false }, confirmButton = { SubscriptionBlockedDialogContent(subscriptionBlockedNotice) },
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
            initial = profile,
            onComplete = { updated -> onCompletionProfileChanged(graph, accountProfile, completionOpen, updated) },
            onCancel = if (profile.locked) null else ({ completionOpen.value = false }),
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
    AppContent(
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
            onRemindMe = { completionReminder.value = true; completionOpen.value = true },
            onSkip = { completionReminder.value = true })
    }
}
