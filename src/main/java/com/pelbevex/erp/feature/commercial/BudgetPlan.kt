/*
 * Holds the inputs of a purchase budget for one period: ISO date bounds, item lines, per-unit and
 * percentage landing costs, a payment schedule, cash and credit terms, and currency settings.
 * toJson writes the plan under short keys, and parse reads the same keys back, using the
 * constructor's defaults for any key that is missing. fresh builds a starting plan covering the
 * next calendar quarter.
 */
package com.pelbevex.erp.feature.commercial

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Percentage fields hold whole percents, so the default cashPercent of 100.0 means fully cash and
 * vatPercent 15.0 means 15%.
 */
data class BudgetPlan(
    val from: String, val to: String,
    val lines: List<BudgetLine> = emptyList(),
    val freightPerUnit: Double = 0.0, val inlandPerUnit: Double = 0.0,
    val customsPercent: Double = 0.0, val otherPercent: Double = 0.0,
    val schedule: List<BudgetInstallment> = emptyList(),
    val cashPercent: Double = 100.0, val creditMonths: Int = 1,
    val growthPercent: Double = 0.0,
    val currency: String = "SAR", val rate: Double = 1.0, val vatPercent: Double = 15.0,
    /** تكلفة إصدار أمر الشراء الواحد */
    val orderCost: Double = 0.0,
    /** نسبة تكلفة الحيازة (%) */
    val holdingPercent: Double = 20.0,
    /** نسبة سيناريو الأسعار (%) */
    val scenarioPercent: Double = 10.0,
) {
    /**
     * Counts the period's days inclusively, so equal from and to give 1. A reversed range is
     * clamped to 0 before the +1, which also gives 1, and unparsable dates fall back to 90.
     */
    val periodDays: Long
        get() = try {
            ChronoUnit.DAYS.between(LocalDate.parse(from), LocalDate.parse(to)).coerceAtLeast(0) + 1
        } catch (_: Throwable) { 90L }.coerceAtLeast(1)

    /**
     * The key names here must match those read in parse, or a saved field reloads as its default.
     */
    fun toJson(): String = JSONObject()
        .put("from", from).put("to", to)
        .put("freight", freightPerUnit).put("inland", inlandPerUnit)
        .put("customs", customsPercent).put("other", otherPercent)
        .put("cash", cashPercent).put("creditMonths", creditMonths).put("growth", growthPercent)
        .put("currency", currency).put("rate", rate).put("vat", vatPercent)
        .put("orderCost", orderCost).put("holding", holdingPercent).put("scenario", scenarioPercent)
        .put("lines", JSONArray(lines.map { l ->
            JSONObject().put("code", l.code).put("name", l.name).put("unit", l.unit)
                .put("sales", l.sales).put("end", l.endStock).put("begin", l.beginStock)
                .put("price", l.price)
        }))
        .put("schedule", JSONArray(schedule.map { s ->
            JSONObject().put("date", s.date).put("pct", s.percent)
        }))
        .toString()

    companion object {
        // Any failure, such as malformed JSON, yields null rather than a partial plan.
        fun parse(json: String): BudgetPlan? = try {
            val o = JSONObject(json)
            // A missing or non-array key gives an empty array, so lines and schedule become empty
            // lists; entries that are not objects are skipped by mapNotNull.
            fun arr(name: String) = o.optJSONArray(name) ?: JSONArray()
            // A zero, negative or non-numeric rate is replaced by 1.0, and a blank currency falls
            // back to the default.
            BudgetPlan(
                from = o.optString("from"), to = o.optString("to"),
                lines = (0 until arr("lines").length()).mapNotNull { i ->
                    arr("lines").optJSONObject(i)?.let {
                        BudgetLine(it.optString("code"), it.optString("name"), it.optString("unit"),
                            it.optDouble("sales", 0.0), it.optDouble("end", 0.0),
                            it.optDouble("begin", 0.0), it.optDouble("price", 0.0))
                    }
                },
                freightPerUnit = o.optDouble("freight", 0.0),
                inlandPerUnit = o.optDouble("inland", 0.0),
                customsPercent = o.optDouble("customs", 0.0),
                otherPercent = o.optDouble("other", 0.0),
                schedule = (0 until arr("schedule").length()).mapNotNull { i ->
                    arr("schedule").optJSONObject(i)?.let {
                        BudgetInstallment(it.optString("date"), it.optDouble("pct", 0.0))
                    }
                },
                cashPercent = o.optDouble("cash", 100.0),
                creditMonths = o.optInt("creditMonths", 1),
                growthPercent = o.optDouble("growth", 0.0),
                currency = o.optString("currency", "SAR").ifBlank { "SAR" },
                rate = o.optDouble("rate", 1.0).takeIf { it > 0 } ?: 1.0,
                vatPercent = o.optDouble("vat", 15.0),
                orderCost = o.optDouble("orderCost", 0.0),
                holdingPercent = o.optDouble("holding", 20.0),
                scenarioPercent = o.optDouble("scenario", 10.0),
            )
        } catch (_: Throwable) { null }

        /** خطة مبدئية لفترة قادمة */
        fun fresh(): BudgetPlan {
            val today = LocalDate.now()
            // Resets to day 1 first, then moves to the quarter's first month and adds three
            // months. For example, May gives (4/3)*3+1 = April, which becomes July.
            val startQ = today.withDayOfMonth(1).withMonth(((today.monthValue - 1) / 3) * 3 + 1).plusMonths(3)
            // The period ends the day before the following quarter starts, and the whole amount is
            // paid in one installment on the start day.
            return BudgetPlan(
                from = startQ.toString(),
                to = startQ.plusMonths(3).minusDays(1).toString(),
                schedule = listOf(BudgetInstallment(startQ.toString(), 100.0)),
            )
        }
    }
}
