/*
 * Base class for the storefront screen tests. Before each test it writes a seed JSON file for
 * tenant t1 and starts BackendServer on a free port; after each test it closes the activity and
 * then stops the server. The applyState rule (order 0) wraps the compose rule (order 1), so state
 * writes left from the previous test are applied while the compose rule waits for idle. The
 * helpers open StorefrontActivity with intent extras, find and scroll to nodes by text or content
 * description, and seed sessions and orders through StorefrontApi.
 */
package com.pelbevex.storefront

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.storefront.data.StoreApiEndpointResolver
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CartLine
import com.pelbevex.storefront.model.CustomerCheckout
import com.pelbevex.storefront.model.StoreOrderReceipt
import com.pelbevex.stubs.backend.BackendServer
import java.io.File
import java.net.ServerSocket
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
/** StorefrontActivity against the backend stand-in holding store "acme" (tenant t1) with three products, a coupon and an inbox message. */
abstract class StorefrontScreenTest {
    /** Effects run on a queued test dispatcher, so a call that returns from an I/O thread resumes on the main thread as in the app. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * This observer is removed when the rule ends, and also in startBackend as soon as the test
     * body begins.
     */
    private var applyWrites: ObserverHandle? = null

    /**
     * Until the test starts, applies state written outside a composition on the main thread, as the app's snapshot manager
     * does on a device (in the test sandbox it stops after the first test): the compose rule waits for such changes, left
     * by the callbacks of the last test's screen, before each test.
     */
    @get:Rule(order = 0) val applyState = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val main = Handler(Looper.getMainLooper())
                // Each global snapshot write posts sendApplyNotifications to the main looper, so
                // writes made outside a composition reach the screen.
                applyWrites = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
                // Flushes writes already pending before the rules below run.
                Snapshot.sendApplyNotifications()
                // The observer is disposed even when the test fails.
                try { base.evaluate() } finally { applyWrites?.dispose() }
            }
        }
    }

    protected lateinit var server: BackendServer
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Read fresh on each access from the server's memory. Tests edit this object in place, and the
     * design-reload and courier-rating jobs depend on the server seeing those edits.
     */
    protected val store: JSONObject get() = server.area("stores").getJSONObject("t1")
    /**
     * Lazy, so the server's URL is read only after startBackend has created the server. Requests
     * go to slug "acme".
     */
    protected val shopper by lazy { StorefrontApi(StoreApiEndpointResolver(context, server.storeBaseUrl), "acme") }

    @Before
    fun startBackend() {
        applyWrites?.dispose()
        // Builds one Product Upsert operation with a payload string. Every product gets quantity
        // 50 and the same keyword, but only P1 is marked sponsored.
        fun product(code: String, ar: String, en: String, main: String, sub: String, price: Double) = JSONObject().put("entityType", "Product")
            .put("entityId", code).put("entityVersion", 1).put("operationType", "Upsert").put("payloadJson", JSONObject().put("code", code)
                .put("arabicName", ar).put("englishName", en).put("mainCategory", main).put("subCategory", sub).put("retailPrice", price)
                .put("quantity", 50.0).put("sponsored", code == "P1").put("sponsoredKeywords", JSONArray().put("هيل")).toString())
        val ops = JSONArray().put(product("P1", "قهوة عربية", "Arabic Coffee", "مشروبات", "قهوة", 10.0))
            .put(product("P2", "شاي أخضر", "Green Tea", "مشروبات", "شاي", 8.0)).put(product("P3", "تمر سكري", "Sukkari Dates", "تمور", "", 30.0))
        // The home layout turns on the assistant with one prompt, and adds one quick link to P3's
        // category.
        val layout = JSONObject().put("aiEnabled", true).put("aiTitle", "تسوّق بذكاء معك").put("aiPrompts", "أريد قهوة")
            .put("quickLinks", JSONArray().put(JSONObject().put("id", "q1").put("label", "عروض التمور").put("action", "category").put("categoryKey", "تمور")))
        val settings = JSONObject().put("slug", "acme").put("storeName", "متجر أكمي").put("published", true).put("homeLayout", layout)
            .put("supportEmail", "help@acme.example")
        // The message counts as sent 60 s before setup, and its action opens product P3.
        val message = JSONObject().put("messageId", "m1").put("title", "خصم اليوم").put("body", "تمر بسعر خاص").put("sent", true)
            .put("sentAt", Instant.now().minusSeconds(60).toString()).put("actionType", "product").put("actionTarget", "P3")
        // Tenant t1 is published under slug "acme", with the coupon SAVE10 worth 10 percent.
        val t1 = JSONObject().put("tenantId", "t1").put("activated", true).put("settings", settings).put("updatedAt", Instant.now().toString())
            .put("messages", JSONArray().put(message))
            .put("coupons", JSONArray().put(JSONObject().put("code", "SAVE10").put("kind", "percent").put("value", 10).put("active", true)))
        val data = File.createTempFile("storefront-backend", ".json").apply {
            writeText(JSONObject().put("stores", JSONObject().put("t1", t1))
                .put("sync", JSONObject().put("t1", JSONObject().put("version", 1).put("ops", ops))).toString())
        }
        // Port 0 lets the OS choose a free port. The probe socket is closed at once, and the
        // server binds that port.
        server = BackendServer(ServerSocket(0).use { it.localPort }, data).start() // a fixed port, so a stopped server can start again
    }

    protected var activity: ActivityController<StorefrontActivity>? = null

    /** Ends the activity, and with it the screen's effects and animations. */
    protected fun close() {
        // Runs the lifecycle down in order, pause, stop and destroy, and does nothing when no
        // activity is open.
        activity?.pause()?.stop()?.destroy()
        activity = null
    }

    @After
    fun stop() {
        // The activity closes before the server stops, so the screen's requests end first.
        close()
        server.stop()
    }

    protected fun open() {
        val intent = Intent(context, StorefrontActivity::class.java).putExtra(StorefrontActivity.TENANT_ID, "t1")
            .putExtra(StorefrontActivity.STORE_SLUG, "acme").putExtra(StorefrontActivity.API_URL, server.storeBaseUrl)
        activity = Robolectric.buildActivity(StorefrontActivity::class.java, intent).setup()
        // Returns only once P1's name shows, waiting up to 20 s. A cached copy of the store also
        // satisfies this when the server is down.
        waitFor("قهوة عربية")
    }

    protected fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks the current tree once, without waiting.
     */
    protected fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    /** Scrolls the page's list item by item to [matcher] when the node is not composed yet (the scroll runs on the next frame). */
    protected fun reveal(matcher: SemanticsMatcher) {
        // Picks the first node that can scroll to an index and has a vertical range: the page's
        // vertical list.
        val list = compose.onAllNodes(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()
        var index = 0
        // The loop ends when a node matches or a scroll fails, either past the last item or
        // because no list exists. Each pass moves one frame so the scrolled item gets composed.
        while (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() && runCatching { list.performScrollToIndex(index++) }.isSuccess) {
            compose.mainClock.advanceTimeByFrame()
        }
    }

    protected fun click(text: String) {
        reveal(hasText(text))
        // When several nodes carry the text, the first is clicked.
        compose.onAllNodesWithText(text).onFirst().performClick()
    }
    protected fun clickIcon(description: String) = compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    protected fun type(label: String, text: String) {
        reveal(hasSetTextAction() and hasText(label))
        // onNode fails unless exactly one text field carries this label.
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }
    protected fun account(page: String) { clickIcon("الحساب"); click(page) }

    /** A shopper who registered earlier and whose session the device kept. */
    protected fun signedIn(): String {
        // Registers through the API, then saves the session on the device so the next open()
        // starts signed in. Returns the token.
        val session = runBlocking { shopper.register("سارة", "sara@example.com", "0500000000", "secret1", "device-1") }
        StoreLocalStore(context).saveCustomerSession(session.sessionToken, session.customer)
        return session.sessionToken
    }

    protected fun placedOrder(token: String): StoreOrderReceipt = runBlocking {
        val coffee = shopper.bootstrap().products.single { it.code == "P1" }
        // Buys two of P1 in one cart line, signed in with the given token.
        shopper.checkout(CustomerCheckout("سارة", "0500000000", "", "شارع 1", "الرياض", "", "delivery", "cod"), listOf(CartLine(coffee, 2)), token)
    }

    /**
     * Throws if the store has no orders array yet.
     */
    protected fun orders(): List<JSONObject> = store.getJSONArray("orders").let { a -> (0 until a.length()).map(a::getJSONObject) }

    protected fun openOrder(): StoreOrderReceipt {
        val receipt = placedOrder(signedIn())
        open()
        account("طلباتي")
        waitFor(receipt.orderNo)
        click(receipt.orderNo)
        // Waits for the order page's tracking text, so callers start on a fully loaded order.
        waitFor("الوصول خلال 45 دقيقة")
        return receipt
    }
}
