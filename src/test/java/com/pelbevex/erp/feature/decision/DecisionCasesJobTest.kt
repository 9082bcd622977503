/*
 * Drives `DecisionScreen` through Compose UI tests to check two things. In the first, a
 * linear-programming case is saved, found under the Cases page, closed from its overflow menu, and
 * reopened back in its tool. The repository must then hold exactly one DecisionCases row, keyed by
 * that tool's draft record. In the second, a typed-over Queue parameter returns to the example's
 * value after "reset to example". Each test renders into one Robolectric activity that is
 * destroyed afterwards.
 */
package com.pelbevex.erp.feature.decision

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.DecisionCatalog
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A tool's case is saved to "my decisions", listed under Cases, closed from its menu and opened back in its tool. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DecisionCasesJobTest {
    /**
     * Rule order 0 makes `ApplySnapshotWrites` wrap the compose rule, so it is already active
     * while the screen runs.
     */
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    @After fun close() { controller.destroy() }

    @Test
    fun savedCaseIsListedClosedAndReopened() {
        val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
        val user = AuthUser("u1", "مالك", "شركة", "owner@firm.example", "Active", emptyList(), emptyList(), "tenant-cases", false, true)
        // The page is held in Compose state. Setting it later recomposes the same screen onto
        // another page without calling `setContent` again.
        val page = mutableStateOf("Lp")
        controller.get().setContent { DecisionScreen(graph, user, page.value) {} }
        compose.onNodeWithContentDescription("حفظ في قراراتي").performClick()
        compose.waitForIdle()
        page.value = "Cases"
        // The saved case is named with the tool's catalog title followed by today's date. The test
        // looks it up by that exact text.
        val name = "${DecisionCatalog.of("Lp")!!.title} ${SyncedRecord.today()}"
        compose.waitUntil(5_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        // The content description selects the case's overflow menu. Its "close case" entry must
        // then show the closed label within 5 seconds.
        compose.onNodeWithContentDescription("المزيد").performClick()
        compose.onNodeWithText("إغلاق الحالة").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("مقفلة").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(name).performClick()
        // Only the tool page shows the save button, so its presence proves the click reopened the
        // LP tool instead of staying on Cases.
        compose.onNodeWithContentDescription("حفظ في قراراتي").assertExists()   // back in the LP tool
        // `single()` fails if saving, closing or reopening left more or fewer than one
        // DecisionCases row. That row's key must equal the record key the drafts map gives for
        // "Lp".
        assertEquals(DecisionDrafts.recordOf["Lp"], graph.nativeSyncRepository.peekSnapshot("tenant-cases")?.records?.rows("DecisionCases")?.single()?.key)
    }

    /** After a parameter is typed over, "reset to example" shows the example's value again. */
    @Test
    fun resetToExampleShowsTheExampleParameter() {
        val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
        // No user is passed here, so the screen is exercised without a signed-in account.
        controller.get().setContent { DecisionScreen(graph, null, "Queue") {} }
        // This matches the editable field whose text includes "servers". After reset the same node
        // must contain "3", the example's value, in place of the typed "5".
        val servers = compose.onNode(hasSetTextAction() and hasText("servers"))
        servers.performTextReplacement("5")
        compose.onNodeWithText("إعادة المثال").performScrollTo().performClick()
        compose.waitForIdle()
        servers.assertTextContains("3")
    }
}
