/*
 * Drives the accounting feature against the server reached through StandIn: the
 * notes-to-statements draft workflow in FinancialNotes, the cost-centre registry in CostCenters
 * with its link from an operation to a centre, and a note edited through AccountingScreen. Each
 * test signs up a new user, builds an AppGraph from StandIn's context and calls the code under
 * test with graph.apiClient. The third test renders the screen in a Robolectric ComponentActivity,
 * edits a note, then reloads the notes from the server until the edit shows in the draft.
 */
package com.pelbevex.erp.feature.accounting

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.CostCenter
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.data.CostOperation
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The notes to the statements and the cost-centre registry, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountingServerJobTest {
    /**
     * Order 0 makes this the outer rule, so it wraps the compose rule and is in force before that
     * rule starts and after it ends.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    /**
     * An empty compose rule starts no activity of its own; the UI test builds one with Robolectric
     * and calls setContent on it.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    /**
     * Every activity a test builds is added here, so stop can tear it down.
     */
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()

    /**
     * Activities are paused, stopped and destroyed before StandIn is stopped, so screens are torn
     * down while the server is still running.
     */
    @After fun stop() { activities.forEach { it.pause().stop().destroy() }; standIn.stop() }

    /** A draft of the notes is proposed, shown as pending, then approved into the current notes. */
    @Test
    fun notesDraftIsProposedThenApproved() = runBlocking {
        standIn.signUp("owner@notes.example")
        val graph = AppGraph(standIn.context)
        // The notes must be loaded from the server before a draft can be proposed on top of them.
        val notes = FinancialNotes()
        notes.load(graph.apiClient)
        assertTrue(notes.loaded)
        val edit = NoteEdit("custom-1", "التزامات محتملة", "دعوى قائمة", custom = true)
        // The proposal is keyed by the edit's key, so edit("custom-1") finds it after approval;
        // getOrThrow makes any server refusal fail the test here.
        notes.propose(graph.apiClient, mapOf(edit.key to edit), defaultPolicies("FIFO"), "أول مسودة").getOrThrow()
        assertTrue(notes.hasDraft)
        assertEquals("أول مسودة", notes.draftSummary)
        // Approval turns the pending draft into the current notes, so afterwards hasDraft is false
        // and the custom note reads the proposed text.
        notes.approve(graph.apiClient).getOrThrow()
        assertFalse(notes.hasDraft)
        assertEquals("دعوى قائمة", notes.edit("custom-1").text)
        // Nothing is pending any more, so a second decision is refused.
        assertTrue(notes.reject(graph.apiClient).isFailure)
    }

    /** Centres saved to the server are linked to operations; a treasury voucher lands on the linked centre. */
    @Test
    fun voucherTakesTheCentreLinkedToTreasury() = runBlocking {
        standIn.signUp("owner@centres.example")
        val graph = AppGraph(standIn.context)
        val tenant = "tenant-cc"
        // The registry is loaded for the tenant before nextCode is called, so the code comes from
        // the loaded centres.
        CostCenters.load(standIn.context, tenant)
        // The kind is copied from the first loaded centre, or the literal is used when none is
        // loaded.
        val centre = CostCenter(CostCenters.nextCode(), "الفرع الرئيسي", CostCenters.centers.firstOrNull()?.kind ?: "فرع")
        // The map links the treasury operation to the centre by its name, not by its code.
        CostCenters.save(standIn.context, graph, tenant, listOf(centre), mapOf(CostOperation.TREASURY to centre.name)).getOrThrow()
        // After the save the registry holds only this one centre, and its code from nextCode is
        // CC-001.
        assertEquals(listOf("CC-001"), CostCenters.centers.map { it.code })
        // Duplicate codes are refused by the server and leave the registry as it was.
        assertTrue(CostCenters.save(standIn.context, graph, tenant, listOf(centre, centre), emptyMap()).isFailure)
        // The voucher job writes its resulting snapshot into snap; the other mutable states only
        // take screen state that this test does not check.
        val snap = mutableStateOf<NativeErpSnapshot?>(null)
        createVoucherAndUpdate(graph, tenant, "صرف", 40.0, "520101", "مصروفات", "قرطاسية", "", false, AccountingTab.Vouchers,
            snap, mutableStateOf(AccountingTab.Vouchers), mutableStateOf(null), mutableStateOf(true), mutableStateOf(null), mutableStateOf(true))
        // single() also checks that exactly one journal entry was posted, and every line of it
        // must carry the centre linked to treasury.
        assertTrue(snap.value!!.journalEntries.single().lines.all { it.costCenter == "الفرع الرئيسي" })
    }

    /** A note edited while the pending draft is shown is proposed on top of that draft, which keeps its other notes. */
    @Test
    fun noteEditedFromTheDraftKeepsTheDraftsOtherNotes() {
        // signUp returns the signed-up user, which the screen needs.
        val user = standIn.signUp("owner@draftnotes.example")
        val graph = AppGraph(standIn.context)
        val notes = FinancialNotes()
        // The draft is proposed before the screen is shown, so the screen opens with a pending
        // draft.
        runBlocking {
            notes.load(graph.apiClient)
            val edit = NoteEdit("custom-1", "التزامات محتملة", "دعوى قائمة", custom = true)
            notes.propose(graph.apiClient, mapOf(edit.key to edit), defaultPolicies("FIFO"), "أول مسودة").getOrThrow()
        }
        // setup() brings the activity to the resumed state; it is kept in activities so stop
        // destroys it.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent {
            AccountingScreen(graph, user, {}, {}, AccountingTab.Notes)
        }
        // The screen loads its notes asynchronously, so the test waits up to 10 seconds for the
        // draft button before clicking it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("عرض المسودة")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("عرض المسودة").performClick()
        // Substring matching is used because the note's row shows more text than its title;
        // clicking it opens that note's editor.
        compose.onNodeWithText("النقد وما في حكمه", substring = true).performClick()
        // hasSetTextAction picks the editable field that shows this label, not a plain label with
        // the same text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("الشرح / الإيضاح")).fetchSemanticsNodes().isNotEmpty() }
        // performTextInput adds the text to what the field already holds.
        compose.onNode(hasSetTextAction() and hasText("الشرح / الإيضاح")).performTextInput(" والودائع")
        // The save button can lie below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("حفظ الإيضاح").performScrollTo().performClick()
        // Each poll reloads the notes from the server until the draft holds the cash note;
        // draftEdits can be null, so orEmpty is used.
        compose.waitUntil(10_000) { runBlocking { notes.load(graph.apiClient) }; notes.draftEdits.orEmpty().containsKey("cash") }
        // The new draft must still hold custom-1 from the first draft, which shows the edit was
        // proposed on top of it.
        assertTrue(notes.draftEdits!!.containsKey("custom-1"))
    }
}
