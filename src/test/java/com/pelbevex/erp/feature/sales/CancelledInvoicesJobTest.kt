package com.pelbevex.erp.feature.sales

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.AndroidSyncApiGateway
import com.pelbevex.erp.data.sync.SyncOperation
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An invoice cancelled on another device reaches the cancelled list through sync and leaves the report. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CancelledInvoicesJobTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun invoiceCancelledElsewhereIsListedAsCancelled() = runBlocking {
        val tenant = standIn.signUp("owner@cancel.example").tenantId.orEmpty()
        val graph = AppGraph(standIn.context)
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 60.0, 100.0, 90.0, 5.0, "6281000000028", false)
        graph.nativeSyncRepository.saveProduct(tenant, tea)
        val invoice = graph.nativeSyncRepository.createSalesInvoice(tenant, null, listOf(tea to 1.0), "نقدي", "cashier", "", emptyMap(), "").first
        // The operation's payload is the same invoice re-serialised with only its status changed
        // to the cancelled value that isCancelled checks.
        val cancel = SyncOperation("op-cancel-1", "cancel-${invoice.invoiceNo}", "SalesInvoice", invoice.invoiceNo, "Upsert", Long.MAX_VALUE / 4,
            JSONObject().put("invoice", invoice.copy(status = "ملغاة").toJson()).toString(), "2026-12-16T10:00:00Z", "windows-desk")
        // The push goes straight through the gateway rather than through graph, as if sent from a
        // second device.
        AndroidSyncApiGateway(standIn.api).push("windows-desk", null, JSONArray().put(cancel.toJson()))
        Thread.sleep(8_000) // a refresh within 8 s of the last sync stays local
        // refresh pulls the pushed operation and returns the merged snapshot used by the
        // assertions below.
        val next = graph.nativeSyncRepository.refresh(tenant)
        assertEquals(listOf(invoice.invoiceNo), next.salesInvoices.filter { it.isCancelled() }.map { it.invoiceNo })
        // The first KPI reads "0": the only invoice is cancelled, so the report counts none.
        assertEquals("0", salesReport(next, SalesPeriod.All).kpis.first().value)
        // The status change moves no stock again: 5 less the one sold.
        assertEquals(4.0, next.products.single { it.code == "T-1" }.quantity, 1e-9)
    }
}
