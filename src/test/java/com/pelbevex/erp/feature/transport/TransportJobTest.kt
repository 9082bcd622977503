package com.pelbevex.erp.feature.transport

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Vehicles added, edited, serviced and deleted, an alert marked seen and a route leg measured, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TransportJobTest {
    /**
     * Order 0 makes ApplySnapshotWrites the outer rule, so it wraps the compose rule.
     */
    @get:Rule(order = 0) val apply = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After fun stop() { controller.destroy(); standIn.stop() }

    @Test
    fun routeStopsTappedOnTheMapAreMeasuredLegByLeg() {
        standIn.signUp("fleet@acme.example")
        val graph = AppGraph(standIn.context)
        controller.get().setContent { TransportScreen(graph, graph.authRepository.cachedSessionUser(), {}) }
        compose.onNodeWithText("المسارات").performClick()
        val hint = "اضغط على الخريطة لإضافة محطة"
        // The first tap lands 2 px in from the hint's left edge at mid-height. Waiting for a label
        // containing "1. " confirms the stop was added before the second tap.
        compose.onNodeWithText(hint).performTouchInput { click(Offset(2f, centerY)) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("1. ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // A tap near the right edge adds a second stop. A distance line appears only once there
        // are two stops, and then the "2. " label must exist too.
        compose.onNodeWithText(hint).performTouchInput { click(Offset(width - 2f, centerY)) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("المسافة ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("2. ", substring = true).assertExists()
    }

    @Test
    fun routeLabelsSitOnTheirPinsInTheArabicLayout() {
        standIn.signUp("fleet@acme.example")
        val graph = AppGraph(standIn.context)
        val pins = listOf(MapPin("المستودع", 24.7136, 46.6753), MapPin("الفرع", 24.7743, 46.7386))
        controller.get().setContent {
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                // The tagged 300 dp size fixes the map's bounds, which the position checks below
                // measure against.
                RoutePickerMap(graph, pins, listOf(null), null, null, 1, "", Modifier.size(300.dp).testTag("map")) { _, _ -> }
            }
        }
        compose.waitForIdle()
        // The start lies west of the end, so its number stands in the map's left half and the end's in its right half.
        val map = compose.onNodeWithTag("map").getBoundsInRoot()
        fun x(text: String) = compose.onNodeWithText(text).getBoundsInRoot().let { (it.left + it.right) / 2 }
        // Both label centres must fall on the matching side of the map's midline, and the end's
        // label must still lie inside the map.
        assertTrue(x("1") < (map.left + map.right) / 2 && (map.left + map.right) / 2 < x("2") && x("2") < map.right)
    }

    @Test
    fun vehicleLifecycleAlertAndRoute() = runBlocking {
        standIn.signUp("fleet@acme.example")
        val graph = AppGraph(standIn.context)
        suspend fun vehicles() = graph.apiClient.getArray("/api/v1/transport/vehicles").body.let { a -> List(a.length()) { a.getJSONObject(it) } }
        val problem = mutableStateOf("")
        var closed = 0
        // With a null item the save action creates a vehicle; with an existing item it edits that
        // vehicle. Each successful run bumps closed through the close callback, and problem is the
        // shared error state asserted empty at the end.
        fun form(item: JSONObject?, plate: String, km: String) = VehicleFormSaveAction(graph, item, { closed++ }, mutableStateOf(plate), mutableStateOf("حافلة 1"),
            mutableStateOf("bus"), mutableStateOf("30"), mutableStateOf(""), mutableStateOf(""), mutableStateOf(km), mutableStateMapOf("insuranceExpiry" to " 2027-01-01 "), problem, mutableStateOf(true))
        form(null, "ABC 123", "1200").run()
        val bus = vehicles().single()
        // The form leaves the service interval empty, so the 10 000 km comes from a default for a
        // bus. The padded insurance date is saved trimmed.
        assertEquals(10_000.0, bus.getDouble("serviceEveryKm"), 0.0)
        assertEquals("2027-01-01", bus.getString("insuranceExpiry"))
        form(bus, "ABC 123", "1500").run()
        assertEquals(1500.0, vehicles().single().getDouble("km"), 0.0)
        var reloads = 0
        // coroutineScope does not return until any work the action starts in it has finished, so
        // the status read below sees the service.
        coroutineScope { ServiceVehicleAction(this, { reloads++ }, graph, bus)() }
        assertEquals("serviced", vehicles().single().getString("status"))

        val alert = graph.apiClient.post("/api/v1/transport/alerts", JSONObject().put("kind", "sos").put("driver", "سالم")).body
        coroutineScope { DashboardMarkSeen(this, { reloads++ }, graph, alert)() }
        assertEquals("seen", graph.apiClient.getArray("/api/v1/transport/alerts").body.getJSONObject(0).getString("status"))

        VehicleFormDeleteAction(graph, bus, { closed++ }, problem).run()
        assertTrue(vehicles().isEmpty())
        // closed counts two saves and one delete, giving 3. reloads counts the service and the
        // mark-seen, giving 2.
        assertEquals("" to 3, problem.value to closed)
        assertEquals(2, reloads)

        val a = MapPin("", 24.7136, 46.6753)
        val b = MapPin("", 24.7743, 46.7386)
        val leg = RouteMaps.road(graph, a, b)
        assertFalse(leg.roads)
        // The leg is expected to report no road route and a distance within 50 m of the
        // straight-line figure.
        assertEquals(straightMeters(a, b), leg.meters, 50.0)
    }
}
