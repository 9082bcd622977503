/*
 * Tests notification state on a graph built on the application context, with no backend. The first
 * test follows the notifications page: it builds alerts from an offline snapshot, marks one as
 * read, publishes only those not yet published, marks them published, and mutes a category for one
 * tenant only. The second test publishes proactive insights that are eligible, at most three, and
 * checks that they are not eligible again once marked. Posted notifications are read back through
 * Robolectric's NotificationManager shadow.
 */
package com.pelbevex.erp.feature.notifications

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.ai.PelbevexProactiveAiEngine
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.home.emptySnapshot
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Operational alerts read, published and snoozed as the notifications page does; proactive insights posted once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotificationJobsTest {
    private val graph = AppGraph(ApplicationProvider.getApplicationContext())
    /**
     * An owner of tenant "t1", which scopes every read, publish and mute below.
     */
    private val owner = AuthUser.fromJson(JSONObject().put("id", "u1").put("tenantId", "t1").put("isTenantOwner", true))
    /**
     * Offline with two pending operations, which yields the alerts "sync:offline" and
     * "sync:pending:2".
     */
    private val offline = emptySnapshot().copy(online = false, pendingOperations = 2, syncMessage = "لا يوجد اتصال")
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val posted get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The permission is granted so that publishing can post on API levels that require it.
     */
    init { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    @Test
    fun alertsAreMarkedReadPublishedOnceAndACategorySnoozed() = runBlocking {
        val alerts = PelbevexProactiveAiEngine.notificationCenter(offline, owner)
        assertTrue(alerts.map { it.id }.containsAll(listOf("sync:offline", "sync:pending:2")))
        graph.notificationState.markRead("t1", listOf("sync:offline"))
        assertEquals(setOf("sync:offline"), graph.notificationState.readIds("t1"))
        // unpublished returns those ids that have not been marked published; here that is all of
        // them.
        val fresh = graph.notificationState.unpublished("t1", alerts.map { it.id })
        graph.systemNotifications.publish(alerts.filter { it.id in fresh })
        graph.notificationState.markPublished("t1", fresh)
        assertTrue(posted.isNotEmpty())
        // After markPublished no ids are left to publish.
        assertEquals(emptySet<String>(), graph.notificationState.unpublished("t1", alerts.map { it.id }))
        graph.proactiveAiState.muteCategory("t1", alerts.first().category)
        assertTrue(graph.proactiveAiState.isCategoryMuted("t1", alerts.first().category))
        // Muting is scoped per tenant, so the same category under "t2" is not muted.
        assertFalse(graph.proactiveAiState.isCategoryMuted("t2", alerts.first().category))
    }

    @Test
    fun proactiveInsightsArePostedThenHeldBackUntilTheirCooldown() = runBlocking {
        val insights = PelbevexProactiveAiEngine.evaluate(offline, owner)
        assertTrue(insights.isNotEmpty())
        // At most three insights that are eligible now are published.
        val eligible = insights.filter { graph.proactiveAiState.eligible("t1", it) }.take(3)
        graph.systemNotifications.publish(eligible.map { it.asOperationalAlert() })
        graph.proactiveAiState.markPublished("t1", eligible)
        // One notification is posted for each eligible insight.
        assertEquals(eligible.size, posted.size)
        // Once marked published, none of those insights is eligible again.
        assertTrue(insights.none { it in eligible && graph.proactiveAiState.eligible("t1", it) })
        assertTrue(PelbevexProactiveAiEngine.evaluate(offline, null).isEmpty())   // no user, no insights
    }
}
