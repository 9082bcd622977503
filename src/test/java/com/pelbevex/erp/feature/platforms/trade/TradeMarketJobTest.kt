/*
 * Checks the trade market's helpers and QuoteAction on records saved through nativeSyncRepository.
 * Saved records pass through tradeItems to become priced items, and landedCost works from such an
 * item. QuoteAction hands the records it changes to a TradeContext callback, and the test saves
 * them itself to read the outcome.
 */
package com.pelbevex.erp.feature.platforms.trade

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The trade market lists a supplier's item, prices its landed cost, and accepting a quote closes the request. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TradeMarketJobTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
    private val t = "tenant-trade"

    @Test
    fun itemLandedCostAndQuoteAcceptance() = runBlocking {
        val repo = graph.nativeSyncRepository
        val company = SyncedRecord.create("GtlCompanies").with("Name", "مصنع النور").with("Status", "verified")
        val cups = SyncedRecord.create("GtlProducts").with("Name", "أكواب").with("companyKey", company.key).with("PriceFrom", "2").with("Incoterm", "FOB")
        repo.saveRecord(t, company)
        // The company is saved first, so the product's companyKey finds it in the snapshot this
        // second save returns.
        val data = repo.saveRecord(t, cups).records
        val item = tradeItems(data).single()
        assertEquals(company.key, item.company?.key)
        // FOB: freight, insurance on goods and freight, then duty on that CIF value.
        val fob = landedCost(item, 100.0, 500.0, 5.0, 15.0)
        assertEquals(500.0, fob.freight, 1e-9)
        assertEquals(3.5, fob.insurance, 1e-9)
        // The expected figures fit goods of 100 × 2 = 200, freight 500, insurance 3.5 as 0.5% of
        // 700, and duty 35.175 as 5% of 703.5.
        assertEquals(35.175, fob.duty, 1e-9)
        val rfq = SyncedRecord.create("GtlRfqs").with("Title", "أكواب").with("Status", "open")
        val quotes = listOf("2", "3").map { SyncedRecord.create("GtlQuotes").with("rfqKey", rfq.key).with("companyKey", company.key).with("UnitPrice", it).with("Status", "submitted") }
        var saved = emptyList<SyncedRecord>()
        // Only the callback that takes a record list is observed; it captures what the action asks
        // to save, and the other callbacks do nothing.
        val ctx = TradeContext(data, listOf(item), TradePrefs(context, t), null, "", {}, { _, _ -> }, { rs, _ -> saved = rs }, {}, {})
        QuoteAction(quotes, ctx, quotes[0], rfq, company)()
        var after = data
        // Saving each captured record in turn leaves the last snapshot in after.
        saved.forEach { after = repo.saveRecord(t, it).records }
        // The chosen quote is accepted, the other is rejected, and the request is awarded to the
        // company.
        assertEquals(listOf("accepted", "rejected"), quotes.map { q -> after.find("GtlQuotes", q.key)!!["Status"] })
        assertEquals(company.key, after.find("GtlRfqs", rfq.key)!!["AwardedTo"])
    }

    @Test
    fun wholesaleItemWithoutTiersIsPricedFromItsStartPrice() {
        val plates = SyncedRecord.create("GtlProducts").with("Name", "صحون").with("PriceFrom", "2").with("PriceTo", "5")
        // With no tier rows, 100 units are priced at PriceFrom 2, not PriceTo 5.
        assertEquals(2.0, tradeItems(RecordData(mapOf("GtlProducts" to listOf(plates)))).single().unitPriceFor(100.0), 1e-9)
    }

    @Test
    fun twoTradeNumbersTakenTogetherDiffer() {
        assertNotEquals(tradeNumber("RFQ"), tradeNumber("RFQ"))
    }
}
