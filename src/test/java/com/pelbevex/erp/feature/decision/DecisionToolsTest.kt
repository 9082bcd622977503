/*
 * Solves every catalog method's example, and checks that a grid keeps a value typed into a cell
 * beyond its stored rows.
 */
package com.pelbevex.erp.feature.decision

import com.pelbevex.erp.data.model.DecisionCatalog
import com.pelbevex.erp.data.model.DecisionGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Every decision tool solves its worked example into a verdict. */
class DecisionToolsTest {
    @Test
    fun eachCatalogExampleGivesAVerdict() {
        DecisionCatalog.methods.forEach { m ->
            val (verdict, _) = solve(m.example())
            assertTrue("${m.key} gave no verdict", verdict.isNotEmpty())
        }
    }

    @Test
    fun typingIntoACellOfAShortStoredRowKeepsTheValue() {
        // The grid declares two rows and two columns but stores only one row with one cell.
        // Setting cell (1,1) must still make it read back as 7.0.
        val grid = DecisionGrid(listOf("أ", "ب"), listOf("س", "ص"), listOf(listOf("1")))
        assertEquals(7.0, grid.set(1, 1, "7").num(1, 1), 0.0)
    }
}
