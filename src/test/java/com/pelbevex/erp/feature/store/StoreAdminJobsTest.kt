package com.pelbevex.erp.feature.store

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.OnlineStoreProfile
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.feature.supply.saveInventoryCategory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTouchInput
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import com.pelbevex.erp.feature.apps.activateStore
import com.pelbevex.erp.feature.apps.loadStoreVisibility
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.stubs.backend.StandIn
import com.pelbevex.storefront.data.StoreApiEndpointResolver
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.stubs.backend.StorefrontRoutes
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A tall screen keeps the order window's and the ticket sheet's buttons in view (a width/height qualifier freezes a dialog holding a text field, so only these use it). */
private const val TALL = "w411dp-h891dp-xxhdpi"

/** The store pages against the backend stand-in's store of the signed-in company. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StoreAdminJobsTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Order 0 makes this the outer rule, wrapping the compose rule.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()
    private lateinit var user: AuthUser
    private lateinit var store: JSONObject
    private var activity: ActivityController<ComponentActivity>? = null

    @Before
    fun seed() {
        user = standIn.signUp("owner@shop.example")
        // store is the live JSON the server serves for the tenant: whatever is put here is what
        // the screens load, and their saves can be read back from it.
        store = StorefrontRoutes(standIn.server).store(user.tenantId!!)
        // Every seeded record is stamped with this moment, so the order counts among today's
        // sales.
        val now = Instant.now().toString()
        // Two units at 10.0 make up the order total of 20.0 set below.
        val line = JSONObject().put("productCode", "P1").put("productName", "قهوة").put("quantity", 2).put("unitPrice", 10.0)
        // The return's line is a copy parsed from the order line, so setting its quantity to 1
        // leaves the order's line at 2; 1 × 10.0 gives the refund of 10.0.
        val ret = JSONObject().put("returnId", "RET-1").put("status", "pending").put("reason", "تالف")
            .put("lines", JSONArray().put(JSONObject(line.toString()).put("quantity", 1))).put("refundAmount", 10.0).put("createdAt", now)
        store.put("orders", JSONArray().put(JSONObject().put("orderNo", "SO-1").put("customerName", "سارة").put("customerId", "C1")
            .put("phone", "0500000000").put("status", "قيد المعالجة").put("deliveryMethod", "delivery").put("paymentMethod", "cod")
            .put("total", 20.0).put("createdAt", now).put("lines", JSONArray().put(line)).put("returns", JSONArray().put(ret))))
        store.put("customers", JSONArray().put(JSONObject().put("customerId", "C1").put("fullName", "سارة").put("phone", "0500000000").put("createdAt", now)))
        // storeName is set so the rename test can check that it stays as it was.
        store.getJSONObject("settings").put("storeName", "متجر أكمي")
        store.put("tickets", JSONArray().put(JSONObject().put("ticketId", "T1").put("kind", "problem").put("message", "لم يصل الطلب بعد")
            .put("status", "new").put("customerName", "سارة").put("createdAt", now)))
        store.put("questions", JSONArray().put(JSONObject().put("questionId", "Q1").put("productCode", "P1").put("displayName", "خالد")
            .put("question", "هل القهوة طازجة؟").put("answer", "").put("askedAt", now)))
    }

    @After
    fun stop() {
        // The null-aware calls skip the activity teardown when no screen was shown.
        activity?.pause()?.stop()?.destroy()
        standIn.stop()
    }

    /**
     * Holds the keys passed to StoreManagementScreen's last callback, in the order the screen
     * asked for them.
     */
    private val opened = mutableListOf<String>()

    private fun open(page: String) = show { graph -> StoreManagementScreen(graph, user, page, {}, { key -> opened += key }) }
    /**
     * Lazy, so AppGraph is first built inside the test, after seed has signed up the owner; the
     * same instance serves both the screen and the direct saves.
     */
    private val graph by lazy { AppGraph(standIn.context) }
    private fun show(content: @Composable (AppGraph) -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { it.get().setContent { content(graph) } }
    }
    /**
     * Finds the editable field whose text matches the label exactly and replaces all of its text.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text first, then clicks the first node containing it.
     */
    private fun click(text: String) { waitFor(text); compose.onAllNodesWithText(text, substring = true).onFirst().performClick() }
    /** Each check also lets the main looper's clock run on, so work posted to the main thread (with or without a delay) runs as on a device. */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); check() }
    /**
     * Returns the first object of a named array in the store JSON; it throws if that array is
     * absent.
     */
    private fun first(name: String) = store.getJSONArray(name).getJSONObject(0)

    @Test
    fun job162_renamesTheStoreAppFromTheSettingsPage() {
        show { graph -> OnlineStoreSettingsScreen(graph, user, {}) }
        waitFor("تعديل")
        compose.onNodeWithText("تعديل").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("الاسم تحت أيقونة التطبيق")).performScrollTo().performTextReplacement("أكمي")
        compose.onNodeWithText("حفظ اسم المتجر").performScrollTo().performClick()
        // appLabel is saved separately from storeName, and the assertion below shows storeName
        // unchanged.
        until { store.getJSONObject("settings").optString("appLabel") == "أكمي" }
        assertEquals("متجر أكمي", store.getJSONObject("settings").getString("storeName"))
    }

    /**
     * Scrolls to the node before clicking, for controls further down the page; onNodeWithText
     * needs exactly one match.
     */
    private fun scrollClick(text: String) { waitFor(text); compose.onNodeWithText(text).performScrollTo().performClick() }

    @Test
    fun job162_savesTheStoreAppIconFromTheIdentitySection() {
        show { graph -> OnlineStoreSettingsScreen(graph, user, {}) }
        scrollClick("تغيير الأيقونة")
        waitFor("حفظ الأيقونة")   // the editor's controls show once the saved icon is read
        // Chooses letter mode, which is the mode the saved icon records below.
        scrollClick("حرف")
        compose.onNode(hasSetTextAction() and hasText("الحرف")).performScrollTo().performTextReplacement("ك")
        scrollClick("حفظ الأيقونة")
        until { store.getJSONObject("settings").optJSONObject("appIcon")?.optString("letter") == "ك" }
        assertEquals("letter", store.getJSONObject("settings").getJSONObject("appIcon").getString("mode"))
    }

    @Test
    fun job162_movesAStoreCategoryAndSavesTheOrder() {
        runBlocking {
            // Two active categories are saved through the shared graph before the screen reads
            // them.
            saveInventoryCategory(graph, user.tenantId!!, InventoryCategory("CAT-1", "أغذية", "", "", "نشط", ""))
            saveInventoryCategory(graph, user.tenantId!!, InventoryCategory("CAT-2", "منظفات", "", "", "نشط", ""))
        }
        show { graph -> OnlineStoreSettingsScreen(graph, user, {}) }
        scrollClick("ترتيب ومظهر الأقسام والفئات")
        waitFor("منظفات")
        // The press is held for 1000 ms of event time before moving, which starts a long-press
        // drag; moving 10 and then 150 pixels up lifts CAT-2 above CAT-1.
        compose.onNodeWithText("منظفات").performTouchInput { down(center); advanceEventTime(1_000); moveBy(Offset(0f, -10f)); moveBy(Offset(0f, -150f)); up() }
        scrollClick("حفظ الترتيب")
        val layouts = { store.getJSONObject("settings").optJSONArray("categoryLayouts") }
        until { layouts()?.length() == 2 }
        // The saved keys are the lowercased category codes, in the new order.
        assertEquals(listOf("cat-2", "cat-1"), (0 until 2).map { layouts()!!.getJSONObject(it).getString("key") })
    }

    @Test
    fun job163_activatesTheStoreFromTheSettingsPage() {
        show { graph -> OnlineStoreSettingsScreen(graph, user, {}) }
        waitFor("فعّل المتجر ليظهر للعملاء.")
        click("تفعيل المتجر")
        // Done once the server's activated flag is set and the activate button has gone from the
        // screen.
        until { store.optBoolean("activated") && compose.onAllNodesWithText("تفعيل المتجر").fetchSemanticsNodes().isEmpty() }
    }

    @Test @Config(qualifiers = TALL)
    fun job165_repliesToASupportTicketAndResolvesIt() {
        show { graph -> SupportTicketsScreen(graph, user, {}) }
        click("لم يصل الطلب بعد")
        // Picks the resolved status before the reply is typed into the sheet's only editable
        // field.
        compose.onAllNodesWithText("تم الحل").onFirst().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("أُعيد إرسال الطلب اليوم")
        // onFirst picks one node when several read save.
        compose.onAllNodesWithText("حفظ").onFirst().performClick()
        until { first("tickets").optString("status") == "resolved" }
        assertEquals("أُعيد إرسال الطلب اليوم", first("tickets").optString("reply"))
    }

    @Test
    fun job154_dashboardSumsTodaysSalesAndOpensPendingReturns() {
        open("Dashboard")
        // The single order of 20.0, created now, has to show in at least two places on the
        // dashboard.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(pMoney(20.0)).fetchSemanticsNodes().size >= 2 }
        click("إرجاع قيد المراجعة")
        // The pending-return entry asks the host to open Returns instead of navigating itself.
        assertEquals(listOf("Returns"), opened)
    }

    @Test @Config(qualifiers = TALL)
    fun job155_movesAnOrderToItsNextStep() {
        open("Orders")
        click("سارة")
        click("نقل إلى «خرج للتوصيل»")
        // The order's status on the server becomes the step named on the button.
        until { first("orders").optString("status") == "خرج للتوصيل" }
    }

    @Test
    fun job156_listsShoppersWithTheirOrdersAndTotals() {
        open("Customers")
        waitFor("سارة")
        // waitFor matches substrings, so the last-order date that follows this text is not
        // checked.
        waitFor("1 طلب • آخر طلب")
        waitFor(pMoney(20.0))
    }

    @Test
    fun job157_addsACoupon() {
        open("Coupons")
        click("كوبون جديد")
        type("الرمز (يكتبه العميل)", "EID20")
        type("نسبة الخصم %", "20")
        click("حفظ الكوبون")
        until { store.optJSONArray("coupons")?.length() == 1 }
        // The percentage is stored as the number 20.0 alongside the code.
        assertEquals("EID20" to 20.0, first("coupons").getString("code") to first("coupons").getDouble("value"))
        waitFor("20%")   // the list is read again once the coupon is saved
    }

    @Test
    fun job157_deletesACouponTheStorefrontThenRefuses() {
        // The store is marked activated before the storefront check below; both coupons are worth
        // 10.
        store.put("activated", true).put("coupons", JSONArray(listOf("EID20", "OLD10").map { JSONObject().put("code", it).put("value", 10.0) }))
        open("Coupons")
        click("OLD10")
        scrollClick("حذف")
        // Done once the server list has shrunk to one coupon and the deleted code has left the
        // screen.
        until { store.getJSONArray("coupons").length() == 1 && compose.onAllNodesWithText("OLD10").fetchSemanticsNodes().isEmpty() }
        assertEquals("EID20", first("coupons").getString("code"))
        val shop = StorefrontApi(StoreApiEndpointResolver(standIn.context, standIn.server.storeBaseUrl), user.tenantId!!)
        assertEquals("الكوبون غير موجود.", runBlocking { shop.checkCoupon("OLD10", emptyList()) }.message)
    }

    @Test
    fun job158_addsALightningDealBelowTheRetailPrice() {
        // P1 is saved through the shared graph before the deal form is filled in with its code.
        runBlocking { graph.nativeSyncRepository.saveProduct(user.tenantId!!, Product("P1", "قهوة", "Coffee", "حبة", "مشروبات", "", 6.0, 10.0, 9.0, 0.0, "6281000000011", false)) }
        open("Deals")
        click("عرض برق جديد")
        type("المنتج", "P1")
        type("سعر العرض", "8")
        type("الكمية المخصصة", "5")
        click("حفظ العرض")
        until { store.optJSONArray("deals")?.length() == 1 }
        val deal = first("deals")
        // The deal price of 8 is under the product's 10, and 5 units are allotted to it.
        assertEquals(Triple("P1", 8.0, 5.0), Triple(deal.getString("productCode"), deal.getDouble("dealPrice"), deal.getDouble("quantity")))
        // Stopping a deal switches it off on the server.
        runBlocking { StoreAdminApi(graph, user.tenantId!!).updateOrderLines(deal.getString("dealId"), "stop") }
        assertEquals(false, first("deals").getBoolean("active"))
    }

    @Test
    fun job158_aDealSavedWithoutAPriceIsRefusedWithAMessage() {
        runBlocking { graph.nativeSyncRepository.saveProduct(user.tenantId!!, Product("P1", "قهوة", "Coffee", "حبة", "مشروبات", "", 6.0, 10.0, 9.0, 0.0, "6281000000011", false)) }
        open("Deals")
        click("عرض برق جديد")
        type("المنتج", "P1")
        click("حفظ العرض")
        waitFor("سعر العرض يجب أن يكون أكبر من صفر")
        // The refused save sends nothing, so the deals array may not exist at all, which counts as
        // zero.
        assertEquals(0, store.optJSONArray("deals")?.length() ?: 0)
    }

    /** Local [hour]:[minute] [days] from today, as the deals endpoint stores it. */
    private fun dealAt(days: Long, hour: Int, minute: Int) =
        DateTimeFormatter.ISO_INSTANT.format(LocalDate.now().plusDays(days).atTime(hour, minute).atZone(ZoneId.systemDefault()))

    /** Opens a stored deal (8 instead of 10, 5 allotted, tomorrow 09:00 to the day after) and saves it with one field changed. */
    private fun editDeal(label: String, text: String): JSONObject {
        runBlocking { graph.nativeSyncRepository.saveProduct(user.tenantId!!, Product("P1", "قهوة", "Coffee", "حبة", "مشروبات", "", 6.0, 10.0, 9.0, 0.0, "6281000000011", false)) }
        // D1 runs from tomorrow at 09:00 to the same time the day after, and nothing of it has
        // been sold.
        store.put("deals", JSONArray().put(JSONObject().put("dealId", "D1").put("productCode", "P1").put("dealPrice", 8.0).put("quantity", 5.0)
            .put("sold", 0).put("startsAt", dealAt(1, 9, 0)).put("endsAt", dealAt(2, 9, 0)).put("active", true)))
        open("Deals")
        // The deal is listed under its product's name.
        click("قهوة")
        waitFor("تعديل عرض البرق")
        type(label, text)
        click("حفظ العرض")
        // The editor has closed once its title is gone, and only then is the saved deal read.
        until { compose.onAllNodesWithText("تعديل عرض البرق").fetchSemanticsNodes().isEmpty() }
        return first("deals")
    }

    @Test
    fun job158_editingADealKeepsItsNewStartTime() {
        // Only the time changes: the start stays on tomorrow's date and moves from 09:00 to 10:30.
        assertEquals(dealAt(1, 10, 30), editDeal("وقت البداية", "10:30").getString("startsAt"))
    }

    @Test
    fun job158_editingADealKeepsItsNewQuantity() {
        // The allotted quantity goes from 5 to 8.
        assertEquals(8.0, editDeal("الكمية المخصصة", "8").getDouble("quantity"), 1e-9)
    }

    @Test
    fun job159_sendsThenPublishesAMessageToShoppers() {
        open("Messages")
        click("رسالة جديد")
        type("العنوان", "عروض العيد")
        type("النص", "خصم على القهوة")
        click("إرسال الرسالة")
        until { store.optJSONArray("messages")?.length() == 1 }
        until { compose.onAllNodesWithText("إرسال الرسالة").fetchSemanticsNodes().isEmpty() }   // the composer, which holds the title too, has closed
        // Opens the sent message by its title so it can be published.
        click("عروض العيد")
        click("نشر الآن")
        until { first("messages").optBoolean("sent") }
    }

    @Test
    fun job160_answersAProductQuestion() {
        open("Questions")
        click("هل القهوة طازجة؟")
        // The reply field's label is matched by substring.
        compose.onNode(hasSetTextAction() and hasText("الرد", substring = true)).performTextInput("نعم، تحمص يوميًا")
        click("حفظ الرد")
        until { first("questions").optString("answer") == "نعم، تحمص يوميًا" }
    }

    @Test
    fun job161_approvesAReturnWithItsRefund() {
        open("Returns")
        click("سارة")
        waitFor("قهوة × 1")
        // Saving without touching the decision leaves the return approved on the server, as the
        // wait shows.
        click("حفظ القرار")
        val ret = { first("orders").getJSONArray("returns").getJSONObject(0) }
        until { ret().optString("status") == "approved" }
        // The refund stays at the 10.0 seeded with the return.
        assertEquals(10.0, ret().optDouble("refundAmount"), 0.001)
    }
}
