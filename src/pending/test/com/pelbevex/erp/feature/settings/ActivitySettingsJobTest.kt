package com.pelbevex.erp.feature.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

/** Job 180: the owner previews a business activity, then applies it for the whole company. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h2400dp")
class ActivitySettingsJobTest {
    // State written outside any composition after an earlier Compose test is never applied; apply it so the rule can idle.
    init { androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications() }

    @get:Rule val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After fun stop() { controller.destroy(); standIn.stop() }

    @Test
    fun activityIsPreviewedThenAppliedForTheCompany() {
        standIn.signUp("owner@acme.example")
        val graph = AppGraph(standIn.context)
        val tenant = graph.authRepository.cachedSessionUser()!!.tenantId!!
        // As SettingsScreen shows it to the company's owner.
        controller.get().setContent { ActivitySettingsPage(graph, tenant, true) {} }
        compose.onNodeWithText("تجارة تجزئة").performClick()
        compose.onNodeWithText("خصّص التطبيق لـ«تجارة تجزئة»").performClick()
        compose.waitUntil(30_000) { BusinessProfile.current?.activity == "retail" }
        assertTrue(BusinessProfile.current!!.company)
        assertEquals("retail", runBlocking { graph.apiClient.get("/api/v1/company/profile").body.optString("activity") })
    }
}
