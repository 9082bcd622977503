package com.pelbevex.erp.feature.modules

import com.pelbevex.erp.feature.platforms.globalPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A hub lists its routes; platform hubs list their pages; other sections open themselves. */
class HubActionsTest {
    @Test
    fun hubsListTheirRoutes() {
        val marketing = hubActions("Marketing").map { it.routeKey }
        assertEquals("MarketingCrm", marketing.first())
        assertTrue("Promotions" in marketing)
        // The Trade hub opens the market, then each record page by its own key.
        val trade = hubActions("Trade").map { it.routeKey }
        assertEquals("Trade:Home", trade.first())
        assertEquals(globalPlatform("Trade")!!.pages.map { "Platform:" + it.key }, trade.drop(1))
        assertTrue(hubActions("Advisory").all { it.routeKey.startsWith("Platform:") })
        assertEquals(listOf("Transport"), hubActions("Transport").map { it.routeKey })
        assertEquals(hubActions("Sales").map { it.routeKey }, moduleHubRouteEntries("Sales").map { it.routeKey })
    }
}
