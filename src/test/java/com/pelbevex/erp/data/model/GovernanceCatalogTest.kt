package com.pelbevex.erp.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Browse government platforms by country, then narrow them by sector. */
class GovernanceCatalogTest {

    @Test
    fun countryPlatformsFilterBySectorAndFallBackToThePortal() {
        val saudi = GovernanceCountries.of("SA")
        assertNotNull(saudi)
        val platforms = GovernancePlatforms.of(saudi!!)
        assertTrue(platforms.all { it.country == "sa" && it.url.startsWith("https://") })
        val tax = GovernanceSectors.of("tax")!!
        assertEquals(listOf("zatca.gov.sa"), platforms.filter { GovernanceSectors.serves(it, tax) }.map { it.host })

        // A country with no listed platform shows its official portal as the one platform.
        val kuwait = GovernanceCountries.of("kw")!!
        assertEquals(listOf("e.gov.kw"), GovernancePlatforms.of(kuwait).map { it.host })
        assertTrue(GovernanceSectors.searchUrl(kuwait, "{c} official tourism board").contains("Kuwait+official"))
    }
}
