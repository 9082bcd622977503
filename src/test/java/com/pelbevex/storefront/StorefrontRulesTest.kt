package com.pelbevex.storefront

import com.pelbevex.storefront.data.StoreLocalStore
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the storefront's jobs rest on when the server is away or refuses the shopper (StoreLoading, the cart's checkout). */
class StorefrontRulesTest : StorefrontScreenTest() {
    @Test
    fun offlineTheSavedStoreShowsAndAnOrderWaitsUntilTheServerIsBack() {
        val token = signedIn()
        open()
        close()
        server.stop()
        open()
        waitFor("تعرض نسخة محفوظة من المتجر", substring = true)
        assertEquals(token, StoreLocalStore(context).customerSessionToken())
        clickIcon("أضف إلى السلة P1")
        clickIcon("السلة")
        type("العنوان", "شارع 1")
        type("المدينة", "الرياض")
        compose.mainClock.advanceTimeBy(5_000) // the add-to-cart notice closes; it covers the button
        click("إتمام الطلب")
        compose.waitUntil(10_000) { StoreLocalStore(context).pendingCheckouts().size == 1 }
        close()
        server.start()
        open()
        compose.waitUntil(10_000) { StoreLocalStore(context).pendingCheckouts().isEmpty() }
        assertEquals(listOf("سارة"), orders().map { it.getString("customerName") })
    }

    @Test
    fun aSessionTheServerRefusesIsSignedOut() {
        StoreLocalStore(context).saveCustomerSession("expired", null)
        open()
        compose.waitUntil(10_000) { StoreLocalStore(context).customerSessionToken().isEmpty() }
    }
}
