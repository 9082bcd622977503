/*
 * Checks where the forecasting tool gets its data. A sales invoice is created for a product,
 * monthlyRevenue groups the snapshot into a monthly series whose last month is the current one,
 * and loadForecastSource refuses the one-month history. The refusal comes through its message
 * callback, with the loaded callback never called and loading cleared.
 */
package com.pelbevex.erp.feature.admintools

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.YearMonth

/** The forecasting tool takes its series from the company's sales; too short a history is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForecastSourceJobTest {
    /**
     * The keystore is installed before the AppGraph is built, here when the field is first set.
     */
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }

    @Test
    fun salesFeedTheMonthlySeriesAndAShortHistoryIsRefused() = runBlocking {
        val t = "tenant-adm"
        val repo = graph.nativeSyncRepository
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 5.0, 10.0, 9.0, 50.0, "", false)
        repo.saveProduct(t, tea)
        // Three units of tea are sold in one invoice, and the call returns the invoice with the
        // snapshot that holds it.
        val (invoice, snapshot) = repo.createSalesInvoice(t, null, listOf(tea to 3.0), "نقدي", "", "", emptyMap(), "")
        // Six months are asked for, and the last pair is the current month.
        val months = monthlyRevenue(snapshot, 6)
        assertEquals(YearMonth.now().toString(), months.last().first)
        // The current month's revenue must equal the invoice total, since this is the only sale.
        assertEquals(invoice.total, months.last().second, 1e-9)
        val messages = mutableListOf<String>()
        var loaded = false
        val loading = mutableStateOf(true)
        // A 12-month window is requested; the last lambda is called only if the series loads.
        loadForecastSource(loading, graph, t, mutableIntStateOf(12), { messages += it }) { _, _, _ -> loaded = true }
        // The history holds a single month, so the source is not loaded and loading is cleared.
        assertFalse(loaded || loading.value)
        // Exactly one message is sent, and it is the short-history refusal.
        assertTrue(messages.single().contains("أربعة أشهر"))
    }
}
