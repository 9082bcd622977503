/*
 * Runs the store settings save, store activation and store branding save against a StandIn server,
 * then checks the server's store JSON and the app's cached snapshot. Each test signs up one user
 * when its fields are set up and fetches that tenant's store object from StorefrontRoutes. The
 * tests read that object to check saved settings, and edit it (adding and removing grant) between
 * calls, expecting the next call to see the change. The AppGraph is built lazily from the StandIn
 * context on first use inside a test.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.OnlineStoreProfile
import com.pelbevex.erp.feature.apps.activateStore
import com.pelbevex.erp.feature.apps.loadStoreVisibility
import com.pelbevex.stubs.backend.StandIn
import com.pelbevex.stubs.backend.StorefrontRoutes
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Store settings, activation and platform branding through the app's save actions against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StoreSettingsJobsTest {
    private val standIn = StandIn()
    /**
     * JUnit makes a new instance per test, so every test starts with a fresh sign-up; its tenantId
     * must be non-null for the !! uses below.
     */
    private val user: AuthUser = standIn.signUp("owner@shop.example")
    private val store: JSONObject = StorefrontRoutes(standIn.server).store(user.tenantId!!)
    /**
     * Built on first use, inside the test body, after the sign-up above.
     */
    private val graph by lazy { AppGraph(standIn.context) }

    /**
     * Stops the StandIn after each test.
     */
    @After fun stop() = standIn.stop()

    @Test
    fun job153_savesTheStoreSettingsLocallyAndOnTheServer() = runBlocking {
        // The slug is given with a space and capitals; the save is expected to replace it with
        // OnlineStoreProfile.slugify of that text, which the last assertion checks.
        val profile = mutableStateOf(OnlineStoreProfile.default("Acme").copy(storeName = "متجر أكمي", slug = "Acme Shop"))
        // The spaces around the phone are expected to be trimmed before it reaches the server and
        // the cache.
        val phone = mutableStateOf(" 0500000000 ")
        val email = mutableStateOf("help@acme.example")
        val whatsApp = mutableStateOf("0511111111")
        val message = mutableStateOf<String?>(null)
        saveOnlineStoreSettings(profile, phone, email, mutableStateOf(emptyList()), graph, user.tenantId!!, mutableStateOf(null), whatsApp, message)
        val settings = store.getJSONObject("settings")
        // Reads the three keys in one pass; the expected list follows the same order: phone,
        // WhatsApp, email.
        assertEquals(listOf("0500000000", "0511111111", "help@acme.example"), listOf("supportPhone", "supportWhatsApp", "supportEmail").map(settings::getString))
        // single() requires exactly one cached profile for the tenant after the save.
        val saved = graph.nativeSyncRepository.cachedSnapshot(user.tenantId!!).onlineStoreProfiles.single()
        assertEquals("متجر أكمي" to "0500000000", saved.storeName to saved.phone)
        assertEquals(OnlineStoreProfile.slugify("Acme Shop"), profile.value.slug)
    }

    @Test
    fun job163_activatesTheStoreUnlessThePlatformWithheldIt() = runBlocking {
        val tenant = user.tenantId!!
        // A newly signed-up store reports exactly one visibility reason, keyed not_activated.
        assertEquals(listOf("not_activated"), loadStoreVisibility(graph, tenant)!!.reasons.map { it.first })
        // With the grant withheld on the server object, activation fails with the message asserted
        // next.
        store.put("grant", JSONObject().put("allowed", false))
        assertEquals("لم يُمنح المتجر الإلكتروني لهذه الشركة بعد.", activateStore(graph, tenant).exceptionOrNull()!!.message)
        // Once the grant is removed, the same call succeeds and reports the store visible.
        store.remove("grant")
        assertTrue(activateStore(graph, tenant).getOrThrow().visible)
    }

    @Test
    fun job164_platformOwnerSavesACompanysStoreBranding() = runBlocking {
        val tenant = user.tenantId!!
        standIn.signUp("owner@mail.example")
        // Wraps each text field value in its own state.
        fun text(v: String) = mutableStateOf(v)
        val message = text("")
        val stores = mutableStateOf<List<ProvisionedStore>>(emptyList())
        // coroutineScope waits for any work saveStoreBranding launches in the scope passed as this
        // before the assertions run.
        coroutineScope {
            saveStoreBranding(ProvisionedStore(tenant, "Acme", tenant, true, JSONObject()), text("متجر أكمي"), text("acme"), text(""), text(""), text(""), text(""),
                text("#16A992"), text(""), text("#E2981B"), text(""), text("bag"), mutableStateOf(true), mutableStateOf(true), mutableStateOf(true),
                graph, message, this, mutableStateOf(false), stores, text(tenant), mutableStateOf(true))
        }
        // The confirmation names the company from the ProvisionedStore ("Acme"), not the new store
        // name.
        assertEquals("تم حفظ هوية متجر Acme.", message.value)
        assertEquals("متجر أكمي", store.getJSONObject("settings").getString("storeName"))
        // The stores state is updated as well: the tenant's entry carries the new branding.
        assertEquals("متجر أكمي", stores.value.single { it.tenantId == tenant }.branding.optString("storeName"))
    }
}
