package com.pelbevex.erp.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.MainActivity
import com.pelbevex.erp.PelbevexApplication
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.feature.modules.hubActions
import com.pelbevex.erp.ui.theme.PelbevexTheme
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Opening every route of ui/Screen.kt: each destination, reached through the app's navigation, shows its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EveryRouteOpensTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()

    /** Every Screen: its objects, and its classes with their defaults or a selector the app's own tables use. */
    private fun everyScreen(): List<Screen> {
        // Gives the selectors for the Screen classes built through a String constructor. A new
        // such class with no entry here makes getValue throw NoSuchElementException.
        val selector = mapOf(
            "HumanResourcesPage" to "Attendance", "ManufacturingPage" to "Orders", "RealEstatePage" to "Dashboard",
            "Module" to "NoSuchKey", "ModuleHub" to "Marketing", "CommercialDocuments" to "PurchaseOrders",
            "MeetingAction" to "audio", "StoreAdminPage" to "Dashboard", "EngineOpen" to "Stock", "DesignSection" to "",
            "TradeMarket" to hubActions("Trade").first().routeKey.removePrefix("Trade:"),
            "GlobalPlatform" to hubActions("Advisory").first().routeKey.removePrefix("Platform:"),
        )
        // Each nested subtype is taken as its Kotlin object INSTANCE if it has one. Otherwise it
        // is built with a no-argument constructor, and failing that with the one-String
        // constructor and its selector.
        return Screen::class.java.declaredClasses.filter { Screen::class.java.isAssignableFrom(it) }.map { type ->
            type.declaredFields.firstOrNull { it.name == "INSTANCE" }?.get(null) as Screen?
                ?: type.constructors.firstOrNull { it.parameterCount == 0 }?.newInstance() as Screen?
                ?: type.getConstructor(String::class.java).newInstance(selector.getValue(type.simpleName)) as Screen
        }.sortedBy { if (it == Screen.Splash) "" else it.toString() }   // Splash first: it moves on to Home by itself
    }

    @Test
    fun everyScreenOpensWithoutCrashing() {
        val standIn = StandIn()
        try {
            standIn.signUp("routes@shop.example")
            val graph = ApplicationProvider.getApplicationContext<PelbevexApplication>().graph
            // Both flags are set before the activity launches, ahead of its first composition.
            runBlocking { graph.settings.setOnboardingCompleted(true); graph.settings.setInitialSetupCompleted(true) }
            val user = graph.authRepository.cachedSessionUser()!!
            // Navigation starts on Home with a back stack holding only Home. The same state object
            // is handed to the app and read after each move.
            val navigation = PelbevexNavigationState(AppState(Screen.Home, user, listOf(Screen.Home)))
            val handoff = mutableStateOf<Screen?>(null)
            val screens = everyScreen()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity {
                    val lock = AppLockController(it, graph.settings, graph.authRepository)
                    it.setContent { PelbevexTheme { PelbevexApp(graph, lock, navigation) } }
                }
                for (screen in screens) {
                    compose.runOnUiThread { pelbevexAppNavigatePrimary(navigation.current, handoff, screen) }
                    try {
                        // Advancing the virtual clock by 500 ms lets time-based work run. Any
                        // throw during this or the idle wait is rethrown with the screen's name.
                        compose.mainClock.advanceTimeBy(500)
                        compose.waitForIdle()
                    } catch (e: Throwable) {
                        throw AssertionError("$screen failed to open", e)
                    }
                    // Splash is checked by waiting up to 10 s for Home. Every other screen must be
                    // the current one right after its navigation.
                    if (screen == Screen.Splash) compose.waitUntil(10_000) { navigation.current.value.screen == Screen.Home }
                    else assertEquals(screen, navigation.current.value.screen)
                }
            }
        } finally {
            standIn.stop()
        }
    }
}
