/*
 * Exercises HomeUsageMemory, built from a context and a company id, through recordSearch,
 * recentSearches and clearSearches. It records eleven searches plus a repeat in different case,
 * then checks the cap of ten, the repeat's move to the front, the separation between companies,
 * and that a new instance for the same company sees the cleared list.
 */
package com.pelbevex.erp.feature.home

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home search keeps the last ten searches of each company, newest first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeUsageMemoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun recentSearchesAreNewestFirstDedupedCappedAndPerCompany() {
        val memory = HomeUsageMemory(context, "shop.1")
        memory.recordSearch("x")              // too short: ignored
        (1..11).forEach { memory.recordSearch("item $it") }
        memory.recordSearch("ITEM 5")         // repeated in another case: moves to the front
        val recent = memory.recentSearches()
        // Eleven distinct searches, with "ITEM 5" merged into "item 5", are capped at ten: ITEM 5,
        // then item 11 down to item 6, then item 4 down to item 2, so "item 1" is dropped.
        assertEquals(10, recent.size)
        assertEquals("ITEM 5", recent.first())
        assertEquals(listOf("item 11", "item 10"), recent.drop(1).take(2))
        assertEquals(emptyList<String>(), HomeUsageMemory(context, "other").recentSearches())
        memory.clearSearches()
        // A new instance for "shop.1" reads the stored list, so the clear has persisted and was
        // not only in memory.
        assertEquals(emptyList<String>(), HomeUsageMemory(context, "shop.1").recentSearches())
    }
}
