package com.pelbevex.erp.feature.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AppLanguage
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings home and its pages, as SettingsScreen runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h2400dp")
class SettingsJobsTest {
    /**
     * Order 1 puts this compose rule inside applyState, whose order 0 makes it the outer rule.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()
    /**
     * The navigation callbacks append a fixed name here, and the trailing callback appends the
     * route it is given, so a test can assert the exact sequence the home rows asked for.
     */
    private val opened = mutableListOf<String>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own set-up activity.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()

    @After fun stop() { controller.destroy(); standIn.stop() }

    private fun settings(): AppGraph {
        standIn.signUp("owner@acme.example")
        // also(::show) shows the home page with the default page key 0 and still returns the
        // graph, so the test can read settings from it.
        return AppGraph(standIn.context).also(::show)
    }

    private fun show(graph: AppGraph, page: Int = 0) {
        val user = graph.authRepository.cachedSessionUser()
        activity.setContent {
            // A new key each time, so the screen starts again on its home page.
            androidx.compose.runtime.key(page) { SettingsScreen(graph, user, { opened += "back" }, { opened += "signedOut" }, { opened += "users" }, { opened += "appLock" },
                { opened += "sync" }, { opened += "backups" }, { opened += "language" }, { opened += "subscription" }, null,
                {}, {}, {}, {}, {}, { opened += "about" }) { opened += it } }
        }
    }

    /**
     * hasText without substring matches the whole text, so the label must appear exactly as given;
     * the wait gives up after 20 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeRowsOpenTheirPagesAndScreens() {
        settings()
        compose.onNodeWithText("اللغة").performClick()
        compose.onNodeWithText("الاشتراك والمنصة").performClick()
        compose.onNodeWithText("حول التطبيق").performClick()
        // Six taps give five entries: the storage row adds nothing to opened, so it moves within
        // SettingsScreen instead of calling out.
        compose.onNodeWithText("التخزين والنسخ الاحتياطي").performClick()
        compose.onNodeWithText("النسخ الاحتياطي والاستعادة").performClick()
        compose.onNodeWithText("سلة المحذوفات").performClick()   // the route PelbevexApp opens as the trash
        assertEquals(listOf("language", "subscription", "about", "backups", "Trash"), opened)
    }

    @Test
    fun notificationCategoryTurnsOff() = runBlocking {
        val graph = settings()
        compose.onNodeWithText("الإشعارات").performClick()
        compose.onNodeWithText("المهام").performClick()
        compose.waitUntil(10_000) { runBlocking { !graph.settings.notificationTasksFlow.first() } }
        // Only the tapped category is switched off; the projects category still reads true.
        assertTrue(graph.settings.notificationProjectsFlow.first())
    }

    @Test
    fun voiceLanguageIsChosenOnTheSoundPage() = runBlocking {
        val graph = settings()
        compose.onNodeWithText("الصوت").performClick()
        compose.onNodeWithText("لغة حديثك").performClick()
        compose.onNodeWithText("English").performClick()
        compose.waitUntil(10_000) { runBlocking { graph.settings.voiceLanguage() } == "English" }
    }

    @Test
    fun remoteStorageAndDiagnosticsSwitchesAreSaved() = runBlocking {
        val graph = settings()
        val saved = listOf(graph.settings.remoteControlFlow, graph.settings.storageAutoCleanupFlow, graph.settings.dataDiagnosticsFlow)
        // Each index pairs a page label with the flow at the same index in saved, so both lists
        // must keep the same order. Every switch starts off, since the wait is for its flow to
        // read true.
        listOf("التحكم عن بُعد", "التخزين والنسخ الاحتياطي", "البيانات والمزامنة").forEachIndexed { i, page ->
            if (i > 0) show(graph, i)
            compose.onNodeWithText(page).performClick()
            // onNode needs exactly one match, so each of these pages must hold a single switch.
            compose.onNode(isToggleable()).performClick()
            compose.waitUntil(10_000) { runBlocking { saved[i].first() } }
        }
    }

    @Test
    fun syncCardShowsPendingWorkUntilSyncNow() {
        val graph = settings()
        val tenant = graph.authRepository.cachedSessionUser()!!.tenantId!!
        // Lets the home page finish composing before the settings change underneath it.
        compose.waitForIdle()
        runBlocking {
            // Saved while the server cannot be reached, so the operation waits; then the server is back.
            graph.settings.setBaseUrl("https://offline.invalid")
            graph.nativeSyncRepository.saveSupplier(tenant, Supplier("SUP-1", "مورد", "Supplier", "0500000000", "300000000000003", 0.0))
            graph.settings.setBaseUrl(standIn.server.erpBaseUrl)
        }
        // The card counts one pending operation, the supplier save, before sync now is tapped.
        waitFor("1 عملية بانتظار المزامنة")
        compose.onNodeWithContentDescription("مزامنة الآن").performClick()
        waitFor("تمت المزامنة")
    }

    @Test
    fun interfaceLanguageIsSaved() = runBlocking {
        standIn.signUp("owner@acme.example")
        val graph = AppGraph(standIn.context)
        // The language screen is shown on its own here, not through SettingsScreen, and its back
        // callback is only recorded.
        activity.setContent { LanguageInputScreen(graph) { opened += "back" } }
        compose.onNodeWithText("English").performClick()
        compose.waitUntil(10_000) { runBlocking { graph.settings.language() } == AppLanguage.ENGLISH }
    }
}
