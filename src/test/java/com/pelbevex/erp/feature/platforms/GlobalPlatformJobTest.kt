/*
 * Runs a global platform's PlatformModule against a local AppGraph. One test fills records, saves
 * them through saveModuleRecord and reads the stored row back; the other only calls prepare to
 * compare numbers. The platform and page are found by the table one of their tabs shows, not by a
 * fixed key.
 */
package com.pelbevex.erp.feature.platforms

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.feature.records.saveModuleRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A global platform page ("Platform:X") saves a numbered request; an idea without its secret is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GlobalPlatformJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val user = AuthUser("u-7", "منى", "شركة", "m@x.example", "Active", emptyList(), emptyList(), "tenant-gp", false, true)

    @Test
    fun platformPageSavesANumberedRecordAndChecksIdeas() = runBlocking {
        // Searches every platform's pages for a tab on GtlRfqs; platformPage must then resolve
        // that key back to the same page.
        val pageKey = GlobalPlatforms.flatMap { it.pages }.first { pg -> pg.tabs.any { it.table == "GtlRfqs" } }.key
        val (platform, page) = platformPage(pageKey)!!
        assertTrue(page.tabs.any { it.table == "GtlRfqs" })
        val module = PlatformModule(platform, user)
        var rfq = module.newRecord("GtlRfqs")
        // Each required field gets "1", so the save tests numbering and author rather than
        // validation.
        rfq.spec!!.fields.filter { it.required }.forEach { rfq = rfq.with(it.name, "1") }
        val data = graph.nativeSyncRepository.cachedSnapshot("tenant-gp").records
        // The stored row carries an RFQ-M number and the user's name as author, and the test set
        // neither of them.
        val saved = saveModuleRecord(graph, "tenant-gp", module, rfq, data, user).records.rows("GtlRfqs").single()
        assertTrue(saved["Number"].startsWith("RFQ-M"))
        assertEquals("منى", saved["CreatedBy"])
        var idea = module.newRecord("Ideas")
        idea.spec!!.fields.filter { it.required }.forEach { idea = idea.with(it.name, "SA") }
        idea = idea.with("Title", "فكرة جديدة").with("IdeaSecret", "قصير")
        // newRecord has already set OwnerId from the user's id.
        assertEquals("u-7", idea["OwnerId"])
        // The save with this IdeaSecret is refused, and the test checks only that the message
        // mentions 10.
        assertTrue(runCatching { saveModuleRecord(graph, "tenant-gp", module, idea, data, user) }.exceptionOrNull()!!.message!!.contains("10"))
    }

    @Test
    fun twoOrdersNumberedTogetherDiffer() {
        val module = PlatformModule(GlobalPlatforms.first { p -> p.pages.any { pg -> pg.tabs.any { it.table == "GtlOrders" } } }, user)
        // Both prepares see the same empty RecordData, so their numbers cannot come from counting
        // stored rows alone.
        val numbers = List(2) { module.prepare(module.newRecord("GtlOrders"), RecordData(), user)["Number"] }
        assertNotEquals(numbers[0], numbers[1])
    }
}
