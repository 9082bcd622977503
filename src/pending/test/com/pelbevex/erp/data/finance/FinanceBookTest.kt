package com.pelbevex.erp.data.finance

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.ApiEndpointResolver
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.SettingsRepository
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.sync.CategoryArtworkRepository
import com.pelbevex.erp.data.sync.NativeSyncRepository
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 96 and 99: journals posted in the app feed the finance book, its statements and its ratios. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FinanceBookTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    private fun line(code: String, name: String, debit: Double, credit: Double) =
        JournalEntryLine(code, name, debit, credit, "", "")

    @Test
    fun postedJournalsGiveProfitPositionAndNetMargin() = runBlocking {
        val settings = SettingsRepository(context)
        val device = DeviceIdentity(context)
        val api = ApiClient(settings, TokenVault(context), device, ApiEndpointResolver(context, settings))
        val store = NativeSyncRepository(context, api, device, CategoryArtworkRepository(context, api))
        store.createJournalEntry("t", "رأس المال", "J-1", listOf(line("1110", "الصندوق", 10_000.0, 0.0), line("3100", "رأس المال", 0.0, 10_000.0)))
        store.createJournalEntry("t", "شراء بضاعة", "J-2", listOf(line("1140", "المخزون", 600.0, 0.0), line("1110", "الصندوق", 0.0, 600.0)))
        store.createJournalEntry("t", "بيع نقدي", "J-3", listOf(line("1110", "الصندوق", 1_000.0, 0.0), line("4110", "مبيعات محلية", 0.0, 1_000.0)))
        val (_, snapshot) = store.createJournalEntry("t", "تكلفة المبيعات", "J-4",
            listOf(line("5410", "تكلفة المبيعات", 600.0, 0.0), line("1140", "المخزون", 0.0, 600.0)))

        val book = FinanceBook.of(snapshot)
        val today = LocalDate.now()
        val roots = book.tree(null, today)
        assertEquals(400.0, FinanceFigures.profit(roots), 1e-6)
        val position = FinanceFigures.position(roots)
        assertEquals(10_400.0, position.cash, 1e-6)
        assertEquals(10_400.0, position.equity, 1e-6)

        val ratios = FinancialRatios.read(book, null, today)
        assertEquals(400.0, ratios.current.t.net, 1e-6)
        assertEquals(40.0, ratios.results.single { it.def.name == "هامش صافي الربح" }.value!!, 1e-6)
    }
}
