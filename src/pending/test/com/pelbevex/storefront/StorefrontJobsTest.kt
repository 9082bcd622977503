package com.pelbevex.storefront

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The storefront's jobs (storefront.md §3), each run from StorefrontActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class StorefrontJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: BackendServer
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val store: JSONObject get() = server.area("stores").getJSONObject("t1")
    private val shopper by lazy { StorefrontApi(StoreApiEndpointResolver(context, server.storeBaseUrl), "acme") }

    @Before
    fun startBackend() {
        fun product(code: String, ar: String, en: String, main: String, sub: String, price: Double) = JSONObject().put("entityType", "Product")
            .put("entityId", code).put("entityVersion", 1).put("operationType", "Upsert").put("payloadJson", JSONObject().put("code", code)
                .put("arabicName", ar).put("englishName", en).put("mainCategory", main).put("subCategory", sub).put("retailPrice", price)
                .put("quantity", 50.0).put("sponsored", code == "P1").put("sponsoredKeywords", JSONArray().put("هيل")).toString())
        val ops = JSONArray().put(product("P1", "قهوة عربية", "Arabic Coffee", "مشروبات", "قهوة", 10.0))
            .put(product("P2", "شاي أخضر", "Green Tea", "مشروبات", "شاي", 8.0)).put(product("P3", "تمر سكري", "Sukkari Dates", "تمور", "", 30.0))
        val layout = JSONObject().put("aiEnabled", true).put("aiTitle", "تسوّق بذكاء معك").put("aiPrompts", "أريد قهوة")
            .put("quickLinks", JSONArray().put(JSONObject().put("id", "q1").put("label", "عروض التمور").put("action", "category").put("categoryKey", "تمور")))
        val settings = JSONObject().put("slug", "acme").put("storeName", "متجر أكمي").put("published", true).put("homeLayout", layout)
            .put("supportEmail", "help@acme.example")
        val message = JSONObject().put("messageId", "m1").put("title", "خصم اليوم").put("body", "تمر بسعر خاص").put("sent", true)
            .put("sentAt", Instant.now().minusSeconds(60).toString()).put("actionType", "product").put("actionTarget", "P3")
        val t1 = JSONObject().put("tenantId", "t1").put("activated", true).put("settings", settings).put("updatedAt", Instant.now().toString())
            .put("messages", JSONArray().put(message))
            .put("coupons", JSONArray().put(JSONObject().put("code", "SAVE10").put("kind", "percent").put("value", 10).put("active", true)))
        val data = File.createTempFile("storefront-backend", ".json").apply {
            writeText(JSONObject().put("stores", JSONObject().put("t1", t1))
                .put("sync", JSONObject().put("t1", JSONObject().put("version", 1).put("ops", ops))).toString())
        }
        server = BackendServer(0, data).start()
    }

    @After
    fun stopBackend() = server.stop()

    private fun open() {
        val intent = Intent(context, StorefrontActivity::class.java).putExtra(StorefrontActivity.TENANT_ID, "t1")
            .putExtra(StorefrontActivity.STORE_SLUG, "acme").putExtra(StorefrontActivity.API_URL, server.storeBaseUrl)
        Robolectric.buildActivity(StorefrontActivity::class.java, intent).setup()
        waitFor("قهوة عربية")
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    /** Scrolls the page's list to [matcher] when the node is not composed yet. */
    private fun reveal(matcher: SemanticsMatcher) {
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            compose.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst().performScrollToNode(matcher)
        }
    }

    private fun click(text: String) {
        reveal(hasText(text))
        compose.onAllNodesWithText(text).onFirst().performClick()
    }
    private fun clickIcon(description: String) = compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    private fun type(label: String, text: String) {
        reveal(hasSetTextAction() and hasText(label))
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }
    private fun account(page: String) { clickIcon("الحساب"); click(page) }

    /** A shopper who registered earlier and whose session the device kept. */
    private fun signedIn(): String {
        val session = runBlocking { shopper.register("سارة", "sara@example.com", "0500000000", "secret1", "device-1") }
        StoreLocalStore(context).saveCustomerSession(session.sessionToken, session.customer)
        return session.sessionToken
    }

    private fun placedOrder(token: String): StoreOrderReceipt = runBlocking {
        val coffee = shopper.bootstrap().products.single { it.code == "P1" }
        shopper.checkout(CustomerCheckout("سارة", "0500000000", "", "شارع 1", "الرياض", "", "delivery", "cod"), listOf(CartLine(coffee, 2)), token)
    }

    private fun orders(): List<JSONObject> = store.getJSONArray("orders").let { a -> (0 until a.length()).map(a::getJSONObject) }

    private fun openOrder(): StoreOrderReceipt {
        val receipt = placedOrder(signedIn())
        open()
        account("طلباتي")
        waitFor(receipt.orderNo)
        click(receipt.orderNo)
        waitFor("الوصول خلال 45 دقيقة")
        return receipt
    }

    @Test
    fun job01_opensTheStoreWithItsCatalogAndKeepsACopy() {
        open()
        waitFor("متجر أكمي")
        waitFor("عروض التمور")
        assertEquals(3, StoreLocalStore(context).cachedBootstrap()?.products?.size)
    }

    @Test
    fun job02_aChangedStoreDesignIsReloaded() {
        open()
        Thread.sleep(1_500)
        compose.waitForIdle()
        store.getJSONObject("settings").put("storeName", "أكمي الجديد")
        store.put("updatedAt", Instant.now().plusSeconds(60).toString())
        compose.mainClock.advanceTimeBy(25_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        waitFor("أكمي الجديد")
    }

    @Test
    fun job03_browsesACategoryAndItsSubcategory() {
        open()
        clickIcon("الفئات")
        click("مشروبات (2)")
        click("شاي")
        waitFor("شاي أخضر")
        assertTrue(gone("قهوة عربية") && gone("تمر سكري"))
    }

    @Test
    fun job04_searchesTheCatalogByText() {
        open()
        compose.onNode(hasSetTextAction()).performTextInput("تمر")
        compose.waitUntil(5_000) { gone("شاي أخضر") }
        waitFor("تمر سكري")
    }

    @Test
    fun job05_reportsSponsoredResultsShown() {
        open()
        compose.onNode(hasSetTextAction()).performTextInput("هيل")
        waitFor("قهوة عربية")
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitUntil(10_000) { store.optJSONObject("sponsoredEvents")?.optInt("impression:P1") == 1 }
    }

    @Test
    fun job06_productPageRecordsTheViewAndShares() {
        open()
        click("قهوة عربية")
        waitFor("منتجات مشابهة")
        assertEquals(listOf("P1"), StoreLocalStore(context).recentlyViewedCodes())
        clickIcon("مشاركة")
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("قهوة عربية"))
    }

    @Test
    fun job07_writesAProductReview() {
        signedIn()
        open()
        click("قهوة عربية")
        type("اكتب مراجعتك", "طعم ممتاز")
        click("أرسل التقييم")
        waitFor("سارة • 5★ • طعم ممتاز")
    }

    @Test
    fun job08_asksAProductQuestion() {
        signedIn()
        open()
        click("قهوة عربية")
        click("اطرح سؤالًا")
        compose.onNode(hasSetTextAction() and hasText("مثال: ما الضمان وهل يشمل خارج مدينتي؟")).performTextInput("هل هي محمصة؟")
        click("إرسال")
        compose.waitUntil(10_000) { store.optJSONArray("questions")?.length() == 1 }
        waitFor("وصل سؤالك", substring = true)
    }

    @Test
    fun job09_cartAddsLessensAndRemoves() {
        open()
        clickIcon("أضف إلى السلة P1")
        clickIcon("السلة")
        clickIcon("زيادة")
        waitFor("2")
        clickIcon("إنقاص")
        waitFor("1")
        clickIcon("حذف")
        waitFor("السلة فارغة")
    }

    @Test
    fun job10_checksACouponOnTheCart() {
        open()
        clickIcon("أضف إلى السلة P1")
        clickIcon("السلة")
        type("كوبون", "SAVE10")
        click("تحقق")
        waitFor("تم تطبيق الكوبون.", substring = true)
    }

    @Test
    fun job11_placesAnOrder() {
        open()
        clickIcon("أضف إلى السلة P1")
        clickIcon("السلة")
        type("الاسم", "سارة")
        type("الجوال", "0500000000")
        type("العنوان", "شارع 1")
        type("المدينة", "الرياض")
        click("إتمام الطلب")
        compose.waitUntil(10_000) { StoreLocalStore(context).orders().size == 1 }
        assertEquals("سارة", orders().single().getString("customerName"))
        waitFor("السلة فارغة")
    }

    @Test
    fun job12_registersAndSignsIn() {
        open()
        account("إنشاء حساب")
        type("الاسم الكامل", "سارة")
        type("البريد الإلكتروني", "sara@example.com")
        type("الجوال", "0500000000")
        type("كلمة المرور", "secret1")
        click("تسجيل")
        waitFor("الملف الشخصي")
        assertTrue(StoreLocalStore(context).customerSessionToken().isNotBlank())
    }

    @Test
    fun job13_savesAndVerifiesTheContact() {
        signedIn()
        open()
        account("الملف الشخصي")
        type("واتساب", "0555000111")
        click("حفظ")
        compose.waitUntil(10_000) { server.outbox.any { it.optString("to") == "0555000111" } }
        type("رمز التحقق", server.outbox.last { it.optString("to") == "0555000111" }.optString("text").takeLast(6))
        click("تحقق")
        waitFor("تم توثيق رقمك")
    }

    @Test
    fun job14_listsMyOrders() {
        val receipt = placedOrder(signedIn())
        open()
        account("طلباتي")
        waitFor(receipt.orderNo)
        waitFor("قيد المعالجة")
    }

    @Test
    fun job15_requestsAReturn() {
        openOrder()
        click("طلب إرجاع")
        click("قهوة عربية × 2")
        click("أرسل طلب الإرجاع")
        waitFor("قيد المراجعة", substring = true)
    }

    @Test
    fun job16_tracksTheDelivery() {
        val receipt = openOrder()
        assertEquals(receipt.orderNo, StoreLocalStore(context).cachedDeliveryTracking(receipt.orderNo)?.orderNo)
    }

    @Test
    fun job17_chatsWithTheCourier() {
        openOrder()
        type("رسالة للمندوب", "أنا عند الباب")
        click("إرسال")
        waitFor("سارة: أنا عند الباب")
    }

    @Test
    fun job18_ratesTheCourier() {
        val receipt = placedOrder(signedIn())
        orders().single().put("status", "تم التسليم")
        open()
        account("طلباتي")
        waitFor(receipt.orderNo)
        click(receipt.orderNo)
        waitFor("قيّم المندوب")
        compose.onAllNodesWithText("☆")[3].performClick()
        click("قيّم المندوب")
        compose.waitUntil(10_000) { orders().single().optJSONObject("courierRating")?.optInt("rating") == 4 }
    }

    @Test
    fun job19_sendsASupportTicket() {
        open()
        account("خدمة العملاء")
        type("الاسم", "سارة")
        type("الجوال أو البريد", "0500000000")
        type("رسالتك", "تأخر طلبي")
        click("إرسال")
        compose.waitUntil(10_000) { store.optJSONArray("tickets")?.length() == 1 }
        assertEquals("تأخر طلبي", store.getJSONArray("tickets").getJSONObject(0).getString("message"))
    }

    @Test
    fun job20_opensAnInboxMessage() {
        open()
        clickIcon("الرسائل")
        waitFor("خصم اليوم")
        click("خصم اليوم")
        waitFor("التقييمات")
        waitFor("تمر سكري")
        assertTrue("msg:m1" in StoreLocalStore(context).readInboxIds())
    }

    @Test
    fun job21_asksTheShoppingAssistant() {
        open()
        clickIcon("تسوّق بذكاء معك")
        click("أريد قهوة")
        waitFor("وجدت 1 منتجات", substring = true)
    }

    @Test
    fun job22_opensVoiceSearch() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        clickIcon("البحث الصوتي")
        waitFor("قل اسم المنتج الذي تبحث عنه", substring = true)
    }

    @Test
    fun job23_opensVisualSearch() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        open()
        clickIcon("البحث بصورة")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("الفلاش").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun job24_keepsFavoritesAndLanguage() {
        open()
        click("قهوة عربية")
        clickIcon("أضف للمفضلة")
        assertEquals(setOf("P1"), StoreLocalStore(context).favoriteCodes())
        account("المفضلة")
        waitFor("قهوة عربية")
        account("اللغة")
        click("English")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Home").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("en", StoreLocalStore(context).language())
    }
}
