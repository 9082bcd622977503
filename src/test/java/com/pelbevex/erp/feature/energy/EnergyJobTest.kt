/*
 * Drives the Energy app end to end in a Robolectric activity against the StandIn backend. It signs
 * up an account, seeds a frozen shift with a direct API post, then clicks through the stations,
 * members and shifts tabs of CompanyAppsScreen, checking each step against the rows the backend
 * returns. A second test calls importSettlements directly with Compose state holders to check both
 * its failure and its success path. The @After clears the shared AppUpdates.openSheet so no later
 * test starts with the Energy sheet requested.
 */
package com.pelbevex.erp.feature.energy

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.AppUpdates
import com.pelbevex.erp.feature.apps.CompanyAppsScreen
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Energy app's stations, members and shifts, run from the company apps page's Energy manage link against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EnergyJobTest {
    /**
     * Order 0 makes this the outer rule, so it is in place before the compose rule starts and
     * stays until after it ends.
     */
    @get:Rule(order = 0) val apply = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    /**
     * The compose rule is empty and owns no activity, so each test calls setContent on this one.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After fun stop() { AppUpdates.openSheet.value = null; controller.destroy(); standIn.stop() }

    private fun graph(): AppGraph = standIn.signUp("fuel@acme.example").let { AppGraph(standIn.context) }
    /**
     * Matches on a substring so that a label such as "مفتاح البوابة: " still matches after the key
     * is appended to it.
     */
    private fun waitFor(text: String) = until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /** Each check also lets the main looper's clock run on, so work posted to the main thread runs as on a device. */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); check() }
    /**
     * Scrolls the node into view before clicking, so entries further down a list can still be
     * reached.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Finds an editable field by its label text rather than by the text typed into it.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun stationGetsAGatewayKeyMemberIsInvitedAndRemovedFrozenShiftIsApproved() {
        val graph = graph()
        val rows = { path: String -> runBlocking { graph.apiClient.get("/api/v1/energy/$path").body.getJSONArray("items") } }
        // The frozen shift is seeded before the screen opens, so the shifts tab has one to approve
        // at the end.
        runBlocking { graph.apiClient.post("/api/v1/energy/shifts", JSONObject().put("attendant", "ماجد").put("status", "frozen")) }
        // Set before setContent, so CompanyAppsScreen composes with the Energy sheet already
        // requested.
        AppUpdates.openSheet.value = "energy"
        controller.get().setContent { CompanyAppsScreen(graph, null, {}, {}) }
        click("إدارة محطات الوقود")
        waitFor("الإعدادات")
        click("إضافة")
        type("اسم المحطة", "محطة الشمال")
        click("حفظ")
        waitFor("مفتاح البوابة")
        click("مفتاح البوابة")
        waitFor("مفتاح البوابة: ")
        // The saved station's gateway key, read from the backend, must be 32 characters long.
        assertEquals(32, rows("stations").getJSONObject(0).getString("gatewayKey").length)

        click("الأعضاء")
        click("دعوة")
        click("محطة الشمال")
        type("الاسم", "سالم")
        click("إرسال الدعوة")
        waitFor("رمز الدخول")
        // Leaves the screen showing the login code and returns to the members list, where each
        // member's line starts with "attendant • ".
        compose.onNodeWithContentDescription("رجوع").performClick()
        waitFor("attendant • ")
        assertEquals(rows("stations").getJSONObject(0).getString("id"), rows("members").getJSONObject(0).getJSONArray("stationIds").getString(0))
        click("حذف")
        // Waits until both the backend and the list have dropped the member, since either one may
        // update first.
        until { rows("members").length() == 0 && compose.onAllNodes(hasText("attendant • ", substring = true)).fetchSemanticsNodes().isEmpty() }

        click("الورديات")
        waitFor("ماجد")
        // The first click opens the approval form with its note field; the second click, after the
        // note has been typed, submits it.
        click("اعتماد")
        type("ملاحظة الاعتماد", "فرق تبخر")
        click("اعتماد")
        waitFor("معتمدة")
        assertEquals(listOf("approved", "فرق تبخر"), rows("shifts").getJSONObject(0).let { listOf(it.getString("status"), it.getString("note")) })
    }

    @Test
    fun settlementsTextWithoutAnRrnAndAmountShowsTheServersMessage() = runBlocking {
        val graph = graph()
        // busy starts as true so the test can show that importSettlements clears it even when the
        // import fails.
        val result = mutableStateOf<JSONObject?>(null); val problem = mutableStateOf<String?>(null); val busy = mutableStateOf(true)
        // The text has an amount but no 12-digit RRN, so result stays null and problem holds the
        // server's message.
        importSettlements(graph, mutableStateOf("مدى 150 ريال"), result, problem, busy)
        assertEquals(listOf(null, "لم يُعثر في النص على تسوية: رقم RRN من 12 خانة ثم المبلغ في كل سطر.", false), listOf(result.value, problem.value, busy.value))
        // A 12-digit RRN followed by an amount and a date gives one imported row reported as
        // unmatched, and clears problem back to null.
        importSettlements(graph, mutableStateOf("123456789012,150.50,2026-12-16"), result, problem, busy)
        assertEquals(listOf(1, 1, null), listOf(result.value!!.getInt("imported"), result.value!!.getInt("unmatched"), problem.value))
    }
}
