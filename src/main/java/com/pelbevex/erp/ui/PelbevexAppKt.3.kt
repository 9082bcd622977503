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
package com.pelbevex.erp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.data.model.AccountProfile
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
import kotlinx.coroutines.CoroutineScope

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
    subscriptionBlockedNotice: MutableState<String?>,
    workBlockedNotice: MutableState<String?>,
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
        PelbevexNavigationSkeleton(navigationSkeletonPreset(screen))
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
            // target, and its last callback forwards any route string to openRoute together with
            // both notice states. The PosPolicy callback is passed only for a system owner. A null
            // user makes the == true test false, so the screen then receives null for that entry.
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
                { navigate(state, navigationHandoff, Screen.Profile) },
                { navigate(state, navigationHandoff, Screen.Connectors) },
                { navigate(state, navigationHandoff, Screen.CompanyMail) },
                { navigate(state, navigationHandoff, Screen.AppLockSettings) },
                { navigate(state, navigationHandoff, Screen.UserAccess) },
                { navigate(state, navigationHandoff, Screen.CompanyApps) },
                if (state.value.user?.isSystemOwner() == true) { { navigate(state, navigationHandoff, Screen.PosPolicy) } } else { null },
                { navigate(state, navigationHandoff, Screen.Trash) },
                { navigate(state, navigationHandoff, Screen.Parity) },
                { navigate(state, navigationHandoff, Screen.About) },
                { navigate(state, navigationHandoff, Screen.SyncCenter) },
                { navigate(state, navigationHandoff, Screen.OnlineStoreSettings) },
                { navigate(state, navigationHandoff, Screen.SupportTickets) },
                { route -> openRoute(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff, route) }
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
