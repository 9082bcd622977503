package com.pelbevex.erp.feature.modules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 20: a hub lists its routes; platform hubs list their pages; other sections open themselves. */
class HubActionsTest {
    @Test
    fun hubsListTheirRoutes() {
        val marketing = hubActions("Marketing").map { it.routeKey }
        assertEquals("MarketingCrm", marketing.first())
        assertTrue("Promotions" in marketing)
        assertTrue(hubActions("Trade").isNotEmpty() && hubActions("Trade").all { it.routeKey.startsWith("Trade:") })
        assertTrue(hubActions("Advisory").all { it.routeKey.startsWith("Platform:") })
        assertEquals(listOf("Transport"), hubActions("Transport").map { it.routeKey })
        assertEquals(hubActions("Sales").map { it.routeKey }, moduleHubRouteEntries("Sales").map { it.routeKey })
    }
}
