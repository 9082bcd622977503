package com.pelbevex.erp.feature.decision

import com.pelbevex.erp.data.model.DecisionCatalog
import org.junit.Assert.assertTrue
import org.junit.Test

/** Every decision tool solves its worked example into a verdict (job 134). */
class DecisionToolsTest {
    @Test
    fun eachCatalogExampleGivesAVerdict() {
        DecisionCatalog.methods.forEach { m ->
            val (verdict, _) = solve(m.example())
            assertTrue("${m.key} gave no verdict", verdict.isNotEmpty())
        }
    }
}
