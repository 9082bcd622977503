package com.pelbevex.erp.feature.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.stubs.backend.StandIn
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

/** The owner previews a business activity, then applies it for the whole company. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h2400dp")
class ActivitySettingsJobTest {
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    // The applied profile is process-wide, as on a device: leave none behind for the next class (home's quick actions read it).
    @After fun stop() { controller.destroy(); BusinessProfile.load(standIn.context, ""); standIn.stop() }

    @Test
    fun activityIsPreviewedThenAppliedForTheCompany() {
        standIn.signUp("owner@acme.example")
        val graph = AppGraph(standIn.context)
        val tenant = graph.authRepository.cachedSessionUser()!!.tenantId!!
        BusinessProfile.load(standIn.context, tenant)   // as PelbevexApp does when the company opens
        val routes = mutableListOf<String>()
        // As SettingsScreen shows it to the company's owner.
        controller.get().setContent { ActivitySettingsPage(graph, tenant, true) { routes += it } }
        compose.onNodeWithText("محطات وقود").performClick()
        // The page asks the server whether this user may change the company; until it answers it applies to this device only.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("كل أجهزة الشركة").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("خصّص التطبيق لـ«محطات وقود»").performClick()
        compose.waitUntil(30_000) { BusinessProfile.current?.activity == "fuel" }
        assertTrue(BusinessProfile.current!!.company)
        assertEquals("fuel", runBlocking { graph.apiClient.get("/api/v1/company/profile").body.optString("activity") })
        // The accounts the preview promised are in the chart, and the staff step opens users and permissions.
        val chart = runBlocking { graph.nativeSyncRepository.snapshot(tenant, false).chartOfAccounts }
        assertTrue(chart.any { it.arabicName == "إيرادات مبيعات الوقود" })
        compose.waitUntil(10_000) { compose.onAllNodesWithText("عاملو المضخات").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("عاملو المضخات").performClick()
        assertEquals(listOf("Users"), routes)
    }
}
