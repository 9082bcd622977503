/*
 * Drives StorefrontApi over real HTTP against a BackendServer that is seeded before each test from
 * a temporary JSON file. The file holds tenant t1 with a published store whose slug is acme,
 * product P1 delivered as a version-1 sync Upsert, and an active 10% coupon SAVE10. Each test
 * chains calls so that one reply feeds the next: the product from bootstrap goes into cart lines,
 * a receipt's order number and tracking token go into track, and a session token from register
 * goes into contact and saveContact. The timeout test instead points a second client at a bare JDK
 * HttpServer that never answers a POST.
 */
package com.pelbevex.storefront.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.storefront.model.CartLine
import com.pelbevex.storefront.model.CustomerCheckout
import com.pelbevex.stubs.backend.BackendServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shopper's calls that carry cart lines and contact details, run against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StorefrontApiTest {
    private lateinit var server: BackendServer
    private lateinit var api: StorefrontApi

    @Before
    fun start() {
        // The retail price of 10 is what the amounts below rest on: two units give 20, and the 10%
        // coupon takes 2 off that.
        val product = JSONObject().put("code", "P1").put("arabicName", "قهوة").put("retailPrice", 10.0).put("quantity", 5.0)
        val op = JSONObject().put("entityType", "Product").put("entityId", "P1").put("entityVersion", 1)
            .put("operationType", "Upsert").put("payloadJson", product.toString())
        // The slug set here has to match the "acme" the client is built with below; the tenant key
        // t1 is never passed by the client.
        val store = JSONObject().put("tenantId", "t1").put("activated", true)
            .put("settings", JSONObject().put("slug", "acme").put("published", true))
            .put("coupons", JSONArray().put(JSONObject().put("code", "SAVE10").put("kind", "percent").put("value", 10).put("active", true)))
        val data = File.createTempFile("store-backend", ".json").apply {
            writeText(JSONObject().put("stores", JSONObject().put("t1", store))
                .put("sync", JSONObject().put("t1", JSONObject().put("version", 1).put("ops", JSONArray().put(op)))).toString())
        }
        server = BackendServer(0, data).start()
        val context: Context = ApplicationProvider.getApplicationContext()
        api = StorefrontApi(StoreApiEndpointResolver(context, server.storeBaseUrl), "acme")
    }

    @After
    fun stop() = server.stop()

    @Test
    fun checkoutSendsCartLinesAndCouponIsPricedOnThem() = runBlocking {
        val coffee = api.bootstrap().products.single { it.code == "P1" }
        val cart = listOf(CartLine(coffee, 2))
        // The expected discount of 2.0 is 10% of the cart's 2 × 10 = 20.
        val coupon = api.checkCoupon("SAVE10", cart)
        assertTrue(coupon.valid)
        assertEquals(2.0, coupon.discount, 0.001)
        // No coupon code goes into this checkout, and the last argument is empty where
        // StorefrontStandInTest passes a session token.
        val receipt = api.checkout(
            CustomerCheckout("سارة", "0500000000", "", "شارع 1", "الرياض", "", "delivery", "cod"),
            cart,
            "",
        )
        assertTrue(receipt.accepted)
        // checkCoupon only priced the coupon and the checkout carried none, so the tracked total
        // is the full 2 × 10 = 20.
        assertEquals(20.0, api.track(receipt.orderNo, receipt.trackingToken).second, 0.001)
    }

    @Test
    fun checkoutWhoseReplyTimesOutIsNotSentAgain() {
        // A server that takes the order and never answers it; its health check answers at once.
        val posts = AtomicInteger()
        val release = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A pool lets the health request be answered while another handler thread sits blocked
            // on a POST; without an executor the JDK server runs every handler on its single
            // dispatch thread.
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                if (exchange.requestMethod == "POST") {
                    posts.incrementAndGet()
                    // The POST is held for up to 90 seconds, so the test depends on the client's
                    // read timeout being shorter than that.
                    release.await(90, TimeUnit.SECONDS)
                }
                val health = """{"service":"PELBEVEX ERP API","status":"Healthy"}""".toByteArray()
                exchange.sendResponseHeaders(200, health.size.toLong())
                exchange.responseBody.use { it.write(health) }
            }
            start()
        }
        try {
            val context: Context = ApplicationProvider.getApplicationContext()
            val slowApi = StorefrontApi(StoreApiEndpointResolver(context, "http://localhost:${slow.address.port}"), "acme")
            val error = runCatching {
                runBlocking { slowApi.checkout(CustomerCheckout("سارة", "0500000000", "", "شارع 1", "الرياض", "", "delivery", "cod"), emptyList(), "") }
            }.exceptionOrNull()
            assertTrue(error is SocketTimeoutException)
            // Exactly one POST arrived: after the timeout the client did not send the order a
            // second time.
            assertEquals(1, posts.get())
        } finally {
            // Opening the latch lets the blocked handler finish before the server is stopped with
            // no grace delay.
            release.countDown()
            slow.stop(0)
        }
    }

    @Test
    fun unknownCouponIsNotValid() = runBlocking {
        val coffee = api.bootstrap().products.single { it.code == "P1" }
        // An unknown code comes back as an invalid result rather than as an exception.
        assertFalse(api.checkCoupon("NOPE", listOf(CartLine(coffee, 1))).valid)
    }

    @Test
    fun savedContactIsReadBackForTheSignedInCustomer() = runBlocking {
        val session = api.register("سارة", "sara@example.com", "0500000000", "secret1", "device-1")
        // The city is sent padded with spaces, and the next line expects it back trimmed.
        val saved = api.saveContact(session.sessionToken, api.contact(session.sessionToken).copy(city = " جدة ", allowOffers = true))
        assertEquals("جدة", saved.city)
        // Reading the contact again shows that the change was stored, not only echoed in the save
        // reply.
        val again = api.contact(session.sessionToken)
        assertEquals("جدة", again.city)
        assertTrue(again.allowOffers)
    }
}
