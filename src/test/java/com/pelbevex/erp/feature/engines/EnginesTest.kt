/*
 * Pure JVM tests that call runEngine with an engine name, a JSON object of sections and a fixed
 * date. They read the result's figures, critical and warnings arrays and its score. Each case is
 * built so that exactly one row falls into the bucket being checked.
 */
package com.pelbevex.erp.feature.engines

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** The early-warning and stock engines over the sections EngineSnapshotBuilder extracts. */
class EnginesTest {
    /**
     * A fixed date keeps due dates and periods independent of the real clock.
     */
    private val today = LocalDate.of(2026, 12, 16)

    @Test
    fun overdueUnpaidInvoicesRaiseAnAlarm() {
        // S-1 fell due on 2026-11-01 with nothing paid, so it is overdue by 16 December; S-2 is
        // paid in full. That gives one overdue invoice, one critical entry and a score of 0.
        val sales = JSONArray()
            .put(JSONObject().put("invoiceNo", "S-1").put("date", "2026-10-01").put("total", 1000.0).put("tax", 0.0).put("paid", 0.0).put("dueDate", "2026-11-01"))
            .put(JSONObject().put("invoiceNo", "S-2").put("date", "2026-12-01").put("total", 200.0).put("tax", 0.0).put("paid", 200.0).put("dueDate", "2026-12-10"))
        val r = runEngine("early-warning", JSONObject().put("sales", sales), today)
        assertEquals(1, r.getJSONObject("figures").getInt("فواتير متأخرة"))
        assertEquals(1, r.getJSONArray("critical").length())
        assertEquals(0, r.getInt("score"))
    }

    @Test
    fun emptyStockIsCriticalAndLowerThanTheReorderLevelIsAWarning() {
        // 0 on hand is critical, 3 under a minimum of 5 is a warning, and 50 raises nothing.
        val items = JSONArray()
            .put(JSONObject().put("onHand", 0.0).put("minimum", 5.0))
            .put(JSONObject().put("onHand", 3.0).put("minimum", 5.0))
            .put(JSONObject().put("onHand", 50.0).put("minimum", 5.0))
        val r = runEngine("stock", JSONObject().put("items", items), today)
        assertEquals(1, r.getJSONArray("critical").length())
        assertEquals(1, r.getJSONArray("warnings").length())
        assertTrue(r.getInt("score") < 100)
    }

    @Test
    fun salesThatStopMidPeriodAreADecline() {
        // Sales in January and May, then none up to 16 December in a period that runs to that
        // date, give one critical decline.
        val sales = JSONArray()
            .put(JSONObject().put("date", "2026-01-10").put("total", 500.0))
            .put(JSONObject().put("date", "2026-05-20").put("total", 500.0))
        val data = JSONObject().put("sales", sales).put("periodStart", "2026-01-01").put("periodEnd", "2026-12-16")
        val r = runEngine("sales", data, today)
        assertEquals(1, r.getJSONArray("critical").length())
    }
}
