/*
 * Exercises the suppliers screen's save and delete paths. Two tests call SaveSupplierAction,
 * RequestDeleteAction and DeleteSupplierAction directly with Compose state holders and check the
 * snapshot state these actions write back. The third test drives SuppliersScreen in a Robolectric
 * activity. All three share one AppGraph, built after AndroidKeyStoreStandIn.install(), and one
 * tenant. The UI test adds a supplier under a code that is already in use and requires the stored
 * supplier to stay unchanged.
 */
package com.pelbevex.erp.feature.suppliers

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The suppliers screen's save and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SuppliersJobTest {
    /**
     * A lower order makes this the outer rule, wrapped around the compose rule.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Every activity a test builds is kept here so it can be paused, stopped and destroyed after
     * the test.
     */
    private val activities = mutableListOf<ActivityController<ComponentActivity>>()
    @After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }
    /**
     * install() runs first because the graph is only constructed inside let, on its result.
     */
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-suppliers"
    /**
     * Lazy, so the cache is read on first use, after any seeding in the test; the actions replace
     * its value with the snapshot after each save or delete.
     */
    private val snapshot by lazy { mutableStateOf(runBlocking { graph.nativeSyncRepository.cachedSnapshot(tenant) }) }
    private val message = mutableStateOf("")
    /**
     * Code S-1 is the key reused throughout: saved again for an edit, taken by the UI test, and
     * looked up in the trash.
     */
    private val east = Supplier("S-1", "مورد الشرق", "East Supply", "0500000001", "300000000000003", 0.0)

    @Test
    fun job52_savedSupplierIsListedAndEditedInPlace() = runBlocking {
        val creating = mutableStateOf(true)
        val editing = mutableStateOf<Supplier?>(null)
        // With creating true, the save adds the supplier and is expected to clear creating.
        SaveSupplierAction(graph, tenant, east, snapshot, message, creating, editing).execute()
        assertEquals("مورد الشرق", snapshot.value.suppliers.single().arabicName)
        assertFalse(creating.value)
        // Setting editing makes the next save an edit of east, so the phone changes in place
        // (still a single supplier) and editing is cleared.
        editing.value = east
        SaveSupplierAction(graph, tenant, east.copy(phone = "0509999999"), snapshot, message, creating, editing).execute()
        assertEquals("0509999999", snapshot.value.suppliers.single().phone)
        assertNull(editing.value)
    }

    @Test
    fun job53_deletedSupplierLeavesTheListAndGoesToTheTrash() = runBlocking {
        graph.nativeSyncRepository.saveSupplier(tenant, east)
        val deleting = mutableStateOf<Supplier?>(null)
        // RequestDeleteAction stages the supplier in deleting, and the delete action then reads it
        // from there.
        RequestDeleteAction(east, deleting).invoke()
        DeleteSupplierAction(graph, tenant, deleting.value!!, snapshot, message).execute()
        assertTrue(snapshot.value.suppliers.isEmpty())
        // The deleted supplier is found in the trash by its entity id.
        assertTrue(graph.nativeSyncRepository.trashItems(tenant).any { it.entityId == "S-1" })
    }

    @Test
    fun job52_newSupplierWithATakenCodeLeavesTheSavedOneAlone() {
        // Seeds S-1 before the screen is composed so that it is listed.
        runBlocking { graph.nativeSyncRepository.saveSupplier(tenant, east) }
        // A user with the Owner role.
        val owner = AuthUser("u1", "مالك", "شركة", "o@suppliers.example", "active", listOf("Owner"), emptyList(), tenant, false, true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
            .setContent { SuppliersScreen(graph, owner) {} }
        // Waits up to ten seconds for the seeded supplier's Arabic name to appear.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("مورد الشرق").fetchSemanticsNodes().isNotEmpty() }
        // The add button's label is cleared from its semantics; it is the one button without a description.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
        // performTextReplacement replaces any prefilled code with the code that is already taken.
        compose.onNode(hasSetTextAction() and hasText("كود المورد")).performTextReplacement("S-1")
        compose.onNode(hasSetTextAction() and hasText("الاسم العربي")).performTextInput("مورد آخر")
        compose.onNodeWithText("إضافة واعتماد").performClick()
        // Waits for either the code-in-use message or a saved message, so the wait ends whichever
        // way the screen answers; the assertion below decides the result.
        compose.waitUntil(10_000) {
            listOf("كود المورد مستخدم", "تم حفظ المورد").any { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        // Reads the stored snapshot rather than the cache, and requires exactly one supplier,
        // still with the seeded name.
        assertEquals("مورد الشرق", runBlocking { graph.nativeSyncRepository.snapshot(tenant, false) }.suppliers.single().arabicName)
    }
}
