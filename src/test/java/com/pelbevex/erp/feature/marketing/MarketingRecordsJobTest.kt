/*
 * Runs the CRM module through the shared saveModuleRecord and deleteModuleRecord path. Each call
 * returns a result whose records feed the next call, so data carries the running state through the
 * test. The deal's derived fields, the follow-up's copied lead name, the required-field check and
 * the cascade when the lead is deleted are each checked.
 */
package com.pelbevex.erp.feature.marketing

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.deleteModuleRecord
import com.pelbevex.erp.feature.records.saveModuleRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The CRM pages save a lead, a won deal and a follow-up through the record page; deleting the lead takes its follow-ups. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MarketingRecordsJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val t = "tenant-mkt"

    @Test
    fun leadDealAndFollowUpAreSavedAndTheLeadDeletesWithItsFollowUps() = runBlocking {
        var data = graph.nativeSyncRepository.cachedSnapshot(t).records
        val lead = SyncedRecord.create("MktLeads").with("Name", "سارة")
        data = saveModuleRecord(graph, t, MarketingModule, lead, data, null).records
        // The value uses Arabic-Indic digits with an Arabic thousands separator; the save stores
        // it so that number() reads 1500, and a won stage sets the probability to 100 and fills
        // ClosedAt.
        val deal = SyncedRecord.create("MktDeals").with("Title", "توريد").with("Stage", "won").with("Value", "١٬٥٠٠")
        data = saveModuleRecord(graph, t, MarketingModule, deal, data, null).records
        val saved = data.rows("MktDeals").single()
        assertEquals("100", saved["Probability"])
        assertEquals(1500.0, saved.number("Value"), 1e-9)
        assertTrue(saved["ClosedAt"].isNotBlank())
        // The follow-up points at the lead by key, and the save copies the lead's Name into
        // RefName.
        val call = SyncedRecord.create("MktActivities").with("Subject", "اتصال").with("RefType", "lead").with("refKey", lead.key)
        data = saveModuleRecord(graph, t, MarketingModule, call, data, null).records
        assertEquals("سارة", data.rows("MktActivities").single()["RefName"])
        // A required field left blank is refused before anything is stored.
        assertTrue(runCatching { saveModuleRecord(graph, t, MarketingModule, SyncedRecord.create("MktLeads"), data, null) }.isFailure)
        // Deleting the lead also removes the activity that points at it, while the deal, which has
        // no link to the lead, stays.
        data = deleteModuleRecord(graph, t, MarketingModule, data.rows("MktLeads").single(), data).records
        assertTrue(data.rows("MktLeads").isEmpty() && data.rows("MktActivities").isEmpty())
        assertEquals(1, data.rows("MktDeals").size)
    }
}
