/*
 * Runs the storefront's jobs one per test, mostly by building StorefrontActivity through the base
 * class's open() and driving it by visible text and content descriptions. Each test checks its
 * result in one of three places: the screen, the device's StoreLocalStore, or the BackendServer's
 * live store JSON. Some tests seed the server first through the StorefrontApi helpers signedIn and
 * placedOrder, so the order or session already exists when the activity loads. Two tests call a
 * storefront function or composable directly, without the activity.
 */
package com.pelbevex.storefront

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreProduct
import com.pelbevex.storefront.ui.VoiceProductSearchDialog
import com.pelbevex.storefront.ui.askProductQuestionAndReport
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The storefront's jobs (storefront.md §3), each run from StorefrontActivity against the backend stand-in. */
class StorefrontJobsTest : StorefrontScreenTest() {
    @Test
    fun job01_opensTheStoreWithItsCatalogAndKeepsACopy() {
        open()
        waitFor("متجر أكمي")
        waitFor("عروض التمور")
        // The first load caches the bootstrap with all three seeded products.
        assertEquals(3, StoreLocalStore(context).cachedBootstrap()?.products?.size)
    }

    @Test
    fun job02_aChangedStoreDesignIsReloaded() {
        open()
        // The store's JSON is edited in place on the server. Both the compose clock and the main
        // looper are then moved 25 s, so work timed on either one comes due before the new name is
        // awaited.
        Thread.sleep(1_500)
        compose.waitForIdle()
        store.getJSONObject("settings").put("storeName", "أكمي الجديد")
        // A timestamp 60 s ahead of now is newer than the updatedAt set in startBackend.
        store.put("updatedAt", Instant.now().plusSeconds(60).toString())
        compose.mainClock.advanceTimeBy(25_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        waitFor("أكمي الجديد")
    }

    @Test
    fun job03_browsesACategoryAndItsSubcategory() {
        open()
        clickIcon("الفئات")
        // The count is 2 because P1 and P2 share this mainCategory.
        click("مشروبات (2)")
        click("شاي")
        waitFor("شاي أخضر")
        // Only P2 remains after the subcategory is chosen: P1 has another subCategory and P3
        // another mainCategory.
        compose.waitUntil(5_000) { gone("قهوة عربية") && gone("تمر سكري") }
    }

    @Test
    fun job04_searchesTheCatalogByText() {
        open()
        compose.onNode(hasSetTextAction()).performTextInput("ك") // one letter: the search's hidden literals stay empty
        compose.waitUntil(5_000) { gone("شاي أخضر") && gone("قهوة عربية") }
        // The one letter typed occurs only in P3's Arabic name.
        waitFor("تمر سكري")
    }

    @Test
    fun job05_reportsSponsoredResultsShown() {
        open()
        // Every product carries this sponsored keyword, but only P1 is marked sponsored.
        compose.onNode(hasSetTextAction()).performTextInput("هيل")
        waitFor("قهوة عربية")
        compose.mainClock.advanceTimeBy(2_000)
        // The server's counter for key "impression:P1" must reach exactly 1 after the 2 s advance.
        compose.waitUntil(10_000) { store.optJSONObject("sponsoredEvents")?.optInt("impression:P1") == 1 }
    }

    @Test
    fun job06_productPageRecordsTheViewAndShares() {
        open()
        click("قهوة عربية")
        waitFor("منتجات مشابهة")
        // Opening P1's page puts P1, and only P1, in the recently viewed codes.
        assertEquals(listOf("P1"), StoreLocalStore(context).recentlyViewedCodes())
        clickIcon("مشاركة")
        // Sharing starts a chooser, which wraps the share intent under EXTRA_INTENT. The product
        // name is in that inner intent's EXTRA_TEXT.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("قهوة عربية"))
    }

    @Test
    fun job07_writesAProductReview() {
        // The session is saved before open(), so the activity starts signed in.
        signedIn()
        open()
        click("قهوة عربية")
        type("اكتب مراجعتك", "طعم ممتاز")
        click("أرسل التقييم")
        waitFor("سارة • 5★ • طعم ممتاز")
    }

    @Test
    fun job08_asksAProductQuestion() = runBlocking {
        // The question dialog never idles under the compose test rule, so its send runs as the dialog calls it.
        val dialog = mutableStateOf(true)
        var notice = ""
        val coffee = shopper.bootstrap().products.single { it.code == "P1" }
        // signedIn() supplies the token and registers the shopper. The notice callback captures
        // the message the function reports.
        askProductQuestionAndReport(shopper, coffee, "هل هي محمصة؟", signedIn(), { notice = it }, dialog)
        assertEquals("هل هي محمصة؟", store.getJSONArray("questions").getJSONObject(0).getString("question"))
        // After the send, the dialog flag is cleared and a notice has been shown.
        assertTrue(!dialog.value && notice.isNotBlank())
    }

    @Test
    fun job09_cartAddsLessensAndRemoves() {
        open()
        clickIcon("أضف إلى السلة P1")
        clickIcon("السلة")
        clickIcon("زيادة")
        // The quantity goes from 1 to 2 and back to 1, and removing the line empties the cart.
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
        compose.mainClock.advanceTimeBy(5_000) // the add-to-cart notice closes; it covers the button
        click("إتمام الطلب")
        // The order is saved on the device first. The server must then hold exactly one order
        // under this customer name.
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
        // Registering saves a session token on the device.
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
        // The verification code is taken as the last 6 characters of the newest message the server
        // sent to this number.
        type("رمز التحقق", server.outbox.last { it.optString("to") == "0555000111" }.optString("text").takeLast(6))
        click("تحقق")
        waitFor("تم توثيق رقمك")
    }

    @Test
    fun job14_listsMyOrders() {
        // The order is placed through the API before the activity opens, so the orders list loads
        // it from the server.
        val receipt = placedOrder(signedIn())
        open()
        account("طلباتي")
        waitFor(receipt.orderNo)
        waitFor("قيد المعالجة")
    }

    @Test
    fun job15_requestsAReturn() {
        openOrder()
        waitFor("طلب إرجاع")
        click("طلب إرجاع")
        // The line reads "× 2" because placedOrder buys two of P1.
        click("قهوة عربية × 2")
        click("أرسل طلب الإرجاع")
        waitFor("قيد المراجعة", substring = true)
    }

    @Test
    fun job16_tracksTheDelivery() {
        val receipt = openOrder()
        // Opening the order page (openOrder) caches its delivery tracking under the order number.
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
        // The server's order status is set directly, before opening, so the order page loads with
        // the courier rating shown.
        orders().single().put("status", "تم التسليم")
        open()
        account("طلباتي")
        waitFor(receipt.orderNo)
        click(receipt.orderNo)
        waitFor("قيّم المندوب")
        // Index 3 is the fourth empty star, so the rating sent must be 4.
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
        // The server's tickets array must grow to one, holding the typed message.
        compose.waitUntil(10_000) { store.optJSONArray("tickets")?.length() == 1 }
        assertEquals("تأخر طلبي", store.getJSONArray("tickets").getJSONObject(0).getString("message"))
    }

    @Test
    fun job20_opensAnInboxMessage() {
        open()
        clickIcon("الرسائل")
        waitFor("خصم اليوم")
        click("خصم اليوم")
        // The message's action opens product P3, so P3's page with its reviews section appears.
        waitFor("التقييمات")
        waitFor("تمر سكري")
        // Read messages are kept by id with a "msg:" prefix added to the messageId.
        assertTrue("msg:m1" in StoreLocalStore(context).readInboxIds())
    }

    @Test
    fun job21_asksTheShoppingAssistant() {
        open()
        clickIcon("تسوّق بذكاء معك")
        click("أريد قهوة")
        // The prompt matches one product, so the reply reports a count of 1.
        waitFor("وجدت 1 منتجات", substring = true)
    }

    @Test
    fun job22_opensVoiceSearch() {
        // Recording permission is granted before the activity starts.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        clickIcon("البحث الصوتي")
        waitFor("قل اسم المنتج الذي تبحث عنه", substring = true)
    }

    @Test
    fun job22_voiceSearchListensWhenTheCatalogArrivesAfterItOpens() {
        // The catalog is fetched through the API before composing, so the dialog first sees an
        // empty list and the full list only from its LaunchedEffect.
        val catalog = runBlocking { shopper.bootstrap().products }
        val products = mutableStateOf(emptyList<StoreProduct>())
        // The dialog does not let Compose idle once it listens, so the clock is driven by hand.
        compose.mainClock.autoAdvance = false
        // A bare ComponentActivity hosts the dialog, without StorefrontActivity.
        val dialog = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        dialog.get().setContent {
            // The catalog arrives while the dialog waits to start listening.
            LaunchedEffect(Unit) { products.value = catalog }
            VoiceProductSearchDialog(products.value, {}, {})
        }
        // No speech model is installed here, so a session that starts ends by asking to try again; the recognizer's
        // callbacks write the dialog's state on the main thread, outside a composition.
        compose.waitUntil(20_000) {
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeBy(100)
            // Each round pushes out pending state writes and moves the clock 100 ms, until the
            // retry prompt is showing.
            !gone("حاول مرة أخرى")
        }
        // Destroying the host ends the dialog's composition within this test.
        dialog.destroy()
    }

    @Test
    fun job23_opensVisualSearch() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        open()
        clickIcon("البحث بصورة")
        // The flash control's content description appears only once the camera screen is up.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("الفلاش").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun job24_keepsFavoritesAndLanguage() {
        open()
        click("قهوة عربية")
        clickIcon("أضف للمفضلة")
        // Favoriting on the product page stores only P1's code.
        assertEquals(setOf("P1"), StoreLocalStore(context).favoriteCodes())
        account("المفضلة")
        waitFor("قهوة عربية")
        account("اللغة")
        click("English")
        // After switching to English, the Home icon's content description is "Home", which shows
        // the new language has been applied.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Home").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("en", StoreLocalStore(context).language())
    }
}
