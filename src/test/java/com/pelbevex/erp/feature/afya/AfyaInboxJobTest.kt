/*
 * Checks the clinic's Afya features against the server reached through StandIn. The first test
 * posts a patient and a medication through graph.apiClient, renders AfyaScreen and taps the
 * patient to open their meds. The second test calls the screen's jobs directly to save limits, a
 * medication and a history entry, reload the patient, post an alert, check that AfyaInbox.check
 * notifies once for it, acknowledge it, and delete the patient. The jobs report through mutable
 * states and callbacks, which the assertions read.
 */
package com.pelbevex.erp.feature.afya

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The clinic's Afya inbox (meds, limits, history, alerts and their notification, deleting a patient), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AfyaInboxJobTest {
    /**
     * Order 0 makes this the outer rule around the compose rule.
     */
    @get:Rule(order = 0) val apply = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    /**
     * The activity is built and set up when the test class is created, and stop destroys it.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    /**
     * The activity is destroyed before StandIn is stopped.
     */
    @After fun stop() { controller.destroy(); standIn.stop() }

    @Test
    fun tappingAPatientInTheInboxOpensThePatient() {
        standIn.signUp("clinic@acme.example")
        val graph = AppGraph(standIn.context)
        runBlocking {
            // The medication is posted for p1 before p1 itself is posted.
            graph.apiClient.post("/api/v1/afya/patients/p1/meds", JSONObject().put("name", "ميتفورمين").put("dose", "500"))
            graph.apiClient.post("/api/v1/afya/patients", JSONObject().put("id", "p1").put("name", "منى"))
        }
        // The screen is given the user cached by sign-up.
        controller.get().setContent { AfyaScreen(graph, graph.authRepository.cachedSessionUser(), {}) }
        // The inbox loads asynchronously, so the test waits up to 10 seconds for the patient's
        // name.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("منى")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("منى").performClick()
        // Opening the patient must show the medication, matched as a substring of its row.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("ميتفورمين", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun patientCarePlanAndAlertsRoundTripThroughTheInbox() = runBlocking {
        standIn.signUp("clinic@acme.example")
        val graph = AppGraph(standIn.context)
        val data = mutableStateOf<JSONObject?>(null)
        // The extra note key lets the test check that glucose-max comes back even with another key
        // beside it.
        val limits = mutableStateOf(mapOf("glucose-max" to "180", "note" to "x"))
        val problem = mutableStateOf<String?>(null)
        saveLimits(graph, "p1", limits, mutableStateOf(false), problem)
        // The dose is given at 08:00; coroutineScope waits for the launched save.
        coroutineScope { addPatientMed(graph, "p1", JSONArray().put("08:00"), mutableStateOf("ميتفورمين"), mutableStateOf("500"), this, data, limits, problem) }
        var saved = false
        // The title is given with leading and trailing spaces, and the reloaded history holds it
        // trimmed.
        saveHistoryEntry(graph, "p1", "visit", " مراجعة ", "2026-12-01", "", "", "", "", { saved = true }, { problem.value = it }, {})
        assertNull(problem.value)
        assertTrue(saved)
        // loadPatient fills data and limits from the server.
        coroutineScope { loadPatient(this, graph, "p1", data, limits, problem) }
        assertEquals("ميتفورمين", data.value!!.getJSONArray("meds").getJSONObject(0).getString("name"))
        // Only glucose-max is compared, so other keys in the reloaded limits do not matter.
        assertEquals(mapOf("glucose-max" to "180"), limits.value.filterKeys { it == "glucose-max" })
        assertEquals("مراجعة", data.value!!.getJSONArray("history").getJSONObject(0).getString("title"))

        // The patient's phone raises an alert: the clinic is notified once, then acknowledges it.
        val alert = graph.apiClient.post("/api/v1/afya/alerts", JSONObject().put("patientId", "p1").put("name", "منى").put("kind", "sos").put("text", "سكر 320")).body
        val app = standIn.context as Application
        // The notification permission is granted so that check can post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        AfyaInbox.check(app, graph)
        AfyaInbox.check(app, graph)
        // Two checks of the same alert post exactly one notification.
        assertEquals(1, notifications.allNotifications.size)
        coroutineScope { ackAlert(graph, alert, this, "p1", data, limits, problem) }
        // After acknowledgement the reloaded patient has no alerts left.
        assertEquals(0, data.value!!.getJSONArray("alerts").length())

        var back = false
        // The callback runs once the patient is deleted.
        deletePatient(graph, "p1") { back = true }
        val patients = mutableStateOf<List<JSONObject>>(emptyList())
        // The list job fills patients; its other lists are not checked.
        coroutineScope { load(this, graph, patients, mutableStateOf(emptyList()), problem, mutableStateOf(emptyList())) }
        assertTrue(back && patients.value.isEmpty())
    }
}
