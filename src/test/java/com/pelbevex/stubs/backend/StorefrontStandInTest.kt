/*
 * One test pushes a product upsert through sync, adds a 10% coupon and makes the store visible,
 * then as a shopper loads the catalog, registers, checks out two units with the coupon, tracks and
 * lists the order, returns one unit and posts a review that the catalog then counts.
 */
package com.pelbevex.stubs.backend

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.AndroidSyncApiGateway
import com.pelbevex.erp.data.sync.SyncOperation
import com.pelbevex.storefront.data.StoreApiEndpointResolver
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CartLine
import com.pelbevex.storefront.model.CustomerCheckout
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shopper storefront through the app's StorefrontApi, on a catalog the ERP pushed through sync. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StorefrontStandInTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun catalogFromErpCheckoutWithCouponTrackReturnAndReview() = runBlocking {
        val owner = standIn.signUp("shop@firm.example")
        val tenant = owner.tenantId!!
        // The ERP's own product record: VAT on, 15% kept as the fraction 0.15.
        val product = Product("P1", "تفاح", "", "حبة", "فواكه", "", 6.0, 10.0, 9.0, 20.0, "", false).toPayload()
        AndroidSyncApiGateway(standIn.api).push("erp", null, JSONArray().put(SyncOperation("p1", "p1", "Product", "P1", "Upsert", 1,
            product.toString(), "2026-12-16T00:00:00Z", "erp").toJson()))
        val admin = "/api/v1/storefront/tenant/$tenant"
        standIn.api.post("$admin/coupons", JSONObject().put("code", "TEN").put("kind", "percent").put("value", 10.0).put("active", true))
        assertTrue(standIn.api.post("$admin/activate", JSONObject()).body.getBoolean("visible"))

        val shop = StorefrontApi(StoreApiEndpointResolver(standIn.context, standIn.server.storeBaseUrl), tenant)
        val apple = shop.bootstrap().products.single()
        assertEquals(10.0, apple.price, 0.0)
        val session = shop.register("Ali", "ali@mail.example", "0500000001", "pass-1234", "d1")
        assertTrue(session.succeeded)
        assertFalse(shop.checkCoupon("NOPE", listOf(CartLine(apple, 2))).valid)

        // 2 x 10 = 20, coupon 10% = 2, VAT 15% of 20 = 3 → total 21.
        val receipt = shop.checkout(CustomerCheckout("Ali", "0500000001", "", "Street 1", "Riyadh", "", "delivery", "cash", couponCode = "TEN"),
            listOf(CartLine(apple, 2)), session.sessionToken)
        assertEquals(21.0, receipt.total, 0.001)
        assertEquals(receipt.total, shop.track(receipt.orderNo, receipt.trackingToken).second, 0.001)
        assertEquals(listOf(receipt.orderNo), shop.orders(session.sessionToken).map { it.orderNo })

        val returns = shop.requestReturn(receipt.orderNo, receipt.trackingToken, listOf(Triple("P1", "حبة", 1.0)), "منتج تالف", "")
        assertEquals(1.0, returns.lines.single().returnable, 0.0)
        assertEquals(10.0, returns.requests.single().refundAmount, 0.0)

        val reviews = shop.submitProductReview("P1", 4, "جيد", session.sessionToken)
        assertEquals(4.0, reviews.rating, 0.0)
        assertEquals(1, shop.bootstrap().products.single().reviewCount)
    }
}
