/*
 * Builds an AppGraph on the plain Android application and saves a payment terminal's settings
 * through nativeSyncRepository.savePaymentProvider, checking the provider list that each save
 * returns for one tenant.
 */
package com.pelbevex.erp.feature.payments

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PaymentProviderConfig
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A payment terminal's IDs, mode and switch, saved as PaymentDevicesScreen's dialog saves them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PaymentDevicesJobTest {
    /**
     * install() runs first, and the graph is built only after it returns.
     */
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-terminals"

    @Test
    fun terminalSettingsAreKeptBesideTheOtherProviders() = runBlocking {
        val geidea = PaymentProviderConfig.supported.first()
        val updated = geidea.copy(enabled = true, terminalId = "T-77", merchantId = "M-9", connectionMode = "Bluetooth")
        val providers = graph.nativeSyncRepository.savePaymentProvider(tenant, updated).paymentProviders
        // Saving one provider still returns every supported key, no more and no fewer.
        assertEquals(PaymentProviderConfig.supported.map { it.key }.toSet(), providers.map { it.key }.toSet())
        // single fails if the key appears twice, so this also checks that the save did not add a
        // duplicate.
        assertEquals(updated, providers.single { it.key == geidea.key })
        // A second save of the same terminal replaces the first.
        val off = graph.nativeSyncRepository.savePaymentProvider(tenant, updated.copy(enabled = false)).paymentProviders
        assertEquals(false, off.single { it.key == geidea.key }.enabled)
    }
}
