/*
 * Scores several one-step-ahead forecasting methods on a numeric series and ranks them by mean
 * absolute error. Each model builder fills a fitted array that lines up index-for-index with the
 * series, leaving NaN where it cannot predict, and also builds a horizon-length forecast. It then
 * hands both to result, which scores only indices from the shared evaluation start onward. compare
 * checks the input, chooses that start and the season length, and grid-searches the smoothing
 * weight through bestOf. It returns the candidates sorted so the first has the lowest error.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.abs
import kotlin.math.min

object Forecasting {

    class Model(
        val key: String,
        val name: String,
        /** خطأ مطلق وسطي على مرحلة التقييم */
        val mae: Double,
        /** خطأ نسبي وسطي، أو null عند وجود أصفار تمنع حسابه. */
        val mape: Double?,
        val fitted: DoubleArray,
        val forecast: DoubleArray,
        val parameters: String
    )

    class Comparison(
        val models: List<Model>,
        val best: Model,
        val evaluationStart: Int,
        val seasonLength: Int
    )

    /**
     * يقارن النماذج على الفترات التاريخية نفسها، ثم يختار أقل خطأ وسطي.
     */
    fun compare(series: DoubleArray, horizon: Int, seasonLength: Int): Comparison {
        if (series.size !in 4..10_000) fail("يلزم من 4 إلى 10000 فترة للمقارنة بين النماذج.")
        if (!series.all { it.isFinite() && abs(it) <= 1e12 }) fail("قيمة غير صالحة في السلسلة.")
        if (horizon !in 1..24) fail("مدى التوقع من فترة إلى 24 فترة.")
        /**
         * Seasonality is kept only when there are at least two full seasons plus two points;
         * otherwise season is 0 and both seasonal models are left out. For example, a seasonLength
         * of 12 needs at least 26 values.
         */
        val season = seasonLength.takeIf { it >= 2 && series.size >= 2 * it + 2 } ?: 0
        /**
         * Every model is scored on the same indices. With a season of 4, scoring starts at index
         * 5, after both seasonal models have produced fitted values. Without a season, a 4-point
         * series starts at min(3, 3) = 3.
         */
        val start = if (season > 0) season + 1 else min(3, series.size - 1)
        val candidates = buildList {
            add(naive(series, horizon, start))
            // Start is always at least 3, so this window comes out as 3.
            add(movingAverage(series, horizon, start, min(3, maxOf(1, start))))
            add(linear(series, horizon, start))
            add(bestOf { alpha -> simple(series, horizon, start, alpha) })
            // Beta follows alpha but is capped at 0.3.
            add(bestOf { alpha -> holt(series, horizon, start, alpha, min(alpha, 0.3)) })
            if (season > 0) {
                add(seasonalNaive(series, horizon, start, season))
                add(bestOf { alpha -> holtWinters(series, horizon, start, season, alpha, 0.1, 0.3) })
            }
        }.sortedBy { it.mae }
        return Comparison(candidates, candidates.first(), start, season)
    }

    /**
     * Tries alpha at 0.05, 0.10 … 0.95 (19 values) and keeps the model with the lowest MAE.
     * Because the comparison is strict, a tie goes to the smaller alpha.
     */
    private fun bestOf(model: (Double) -> Model): Model {
        var best: Model? = null
        var alpha = 0.05
        // The bound of 0.951 rather than 0.95 lets the last step run even if repeated additions
        // drift slightly above 0.95.
        while (alpha <= 0.951) {
            // تقريب إلى منزلتين لتجنب تراكم أخطاء الفاصلة العائمة
            val candidate = model(Math.round(alpha * 100.0) / 100.0)
            if (best == null || candidate.mae < best.mae) best = candidate
            alpha += 0.05
        }
        return best!!
    }

    /**
     * Turns fitted values into error scores. Indices before start, and NaN predictions, are
     * ignored. Percentage error skips actual values at or near zero. Example: actuals 10 and 0
     * with fitted 8 and 1 give MAE (2 + 1) / 2 = 1.5 and MAPE 0.2.
     */
    private fun result(
        key: String,
        name: String,
        series: DoubleArray,
        fitted: DoubleArray,
        forecast: DoubleArray,
        start: Int,
        parameters: String
    ): Model {
        var absolute = 0.0
        var percentage = 0.0
        var count = 0
        var percentageCount = 0
        for (index in start until series.size) {
            if (fitted[index].isNaN()) continue
            val difference = abs(series[index] - fitted[index])
            absolute += difference
            count++
            if (abs(series[index]) > 1e-9) {
                percentage += difference / abs(series[index])
                percentageCount++
            }
        }
        return Model(
            key,
            name,
            if (count == 0) Double.MAX_VALUE else absolute / count,
            if (percentageCount == 0) null else percentage / percentageCount,
            fitted,
            forecast,
            parameters
        )
    }

    /**
     * NaN marks an index with no prediction, and result skips it.
     */
    private fun empty(size: Int) = DoubleArray(size) { Double.NaN }

    private fun naive(series: DoubleArray, horizon: Int, start: Int): Model {
        val fitted = empty(series.size)
        // Each prediction is the previous value, and the forecast repeats the last observed value.
        for (index in 1 until series.size) fitted[index] = series[index - 1]
        return result("naive", "آخر قيمة", series, fitted, DoubleArray(horizon) { series.last() }, start, "")
    }

    private fun seasonalNaive(
        series: DoubleArray,
        horizon: Int,
        start: Int,
        season: Int
    ): Model {
        val fitted = empty(series.size)
        for (index in season until series.size) fitted[index] = series[index - season]
        // The forecast cycles through the last full season. With a season of 4 and 10 values, step
        // i = 5 reads index 10 - 4 + 1 = 7.
        val forecast = DoubleArray(horizon) { i -> series[series.size - season + i % season] }
        return result(
            "seasonal-naive",
            "قيمة الموسم السابق",
            series,
            fitted,
            forecast,
            start,
            "الموسم $season فترات"
        )
    }

    private fun movingAverage(
        series: DoubleArray,
        horizon: Int,
        start: Int,
        window: Int
    ): Model {
        val fitted = empty(series.size)
        for (index in window until series.size) {
            // Each prediction averages the window values just before the index, not including the
            // value at the index itself.
            fitted[index] = (index - window until index).map { series[it] }.average()
        }
        val value = (series.size - window until series.size).map { series[it] }.average()
        return result(
            "moving-average",
            "متوسط متحرك ($window)",
            series,
            fitted,
            DoubleArray(horizon) { value },
            start,
            "آخر $window فترات"
        )
    }

    /**
     * Fits an ordinary least-squares line with x = 0 … until-1 over the first until values and
     * returns the intercept and slope. Example: 1, 3, 5 gives meanX 1, meanY 3, numerator 4 and
     * denominator 2, so the slope is 2 and the intercept is 1. Fewer than two points gives a flat
     * line at the first value.
     */
    private fun linearFit(series: DoubleArray, until: Int): Pair<Double, Double> {
        if (until < 2) return series[0] to 0.0
        val meanX = (until - 1) / 2.0
        val meanY = (0 until until).sumOf { series[it] } / until
        var numerator = 0.0
        var denominator = 0.0
        for (index in 0 until until) {
            numerator += (index - meanX) * (series[index] - meanY)
            denominator += (index - meanX) * (index - meanX)
        }
        val slope = if (denominator == 0.0) 0.0 else numerator / denominator
        return meanY - slope * meanX to slope
    }

    private fun linear(series: DoubleArray, horizon: Int, start: Int): Model {
        val fitted = empty(series.size)
        // The line is refitted at each index using only earlier values, so a prediction never sees
        // its own value; this costs quadratic time.
        for (index in 2 until series.size) {
            val (intercept, slope) = linearFit(series, index)
            fitted[index] = intercept + slope * index
        }
        // The final fit uses the whole series, and the forecast continues x from series.size
        // onward.
        val (intercept, slope) = linearFit(series, series.size)
        return result(
            "linear",
            "اتجاه خطي",
            series,
            fitted,
            DoubleArray(horizon) { h -> intercept + slope * (series.size + h) },
            start,
            "الميل ${AdminFormat.decimals(slope, 3)} لكل فترة"
        )
    }

    private fun simple(
        series: DoubleArray,
        horizon: Int,
        start: Int,
        alpha: Double
    ): Model {
        val fitted = empty(series.size)
        // The level starts at the first value, and each prediction is the level before the current
        // value is blended in.
        var level = series[0]
        for (index in 1 until series.size) {
            fitted[index] = level
            level = alpha * series[index] + (1 - alpha) * level
        }
        return result(
            "exponential",
            "تمهيد أسي بسيط",
            series,
            fitted,
            DoubleArray(horizon) { level },
            start,
            "α = ${AdminFormat.decimals(alpha, 2)}"
        )
    }

    private fun holt(
        series: DoubleArray,
        horizon: Int,
        start: Int,
        alpha: Double,
        beta: Double
    ): Model {
        val fitted = empty(series.size)
        var level = series[0]
        // The initial trend is the first difference.
        var trend = if (series.size > 1) series[1] - series[0] else 0.0
        for (index in 1 until series.size) {
            // The one-step prediction is taken before the level and trend are updated with the
            // current value.
            fitted[index] = level + trend
            val previousLevel = level
            level = alpha * series[index] + (1 - alpha) * (level + trend)
            trend = beta * (level - previousLevel) + (1 - beta) * trend
        }
        return result(
            "holt",
            "تمهيد أسي مع اتجاه (Holt)",
            series,
            fitted,
            DoubleArray(horizon) { h -> level + (h + 1) * trend },
            start,
            "α = ${AdminFormat.decimals(alpha, 2)}، β = ${AdminFormat.decimals(beta, 2)}"
        )
    }

    private fun holtWinters(
        series: DoubleArray,
        horizon: Int,
        start: Int,
        season: Int,
        alpha: Double,
        beta: Double,
        gamma: Double
    ): Model {
        val fitted = empty(series.size)
        // The level starts as the mean of the first season. The trend is the change between the
        // means of the first and second seasons, spread over season steps. The seasonal terms are
        // the first season's deviations from that level. This needs two full seasons, which
        // compare guarantees.
        var level = series.take(season).sum().toDouble() / season
        var trend = (series.drop(season).take(season).sum() / season - level) / season
        val seasonal = DoubleArray(season) { series[it] - level }
        for (index in season until series.size) {
            // Using index % season keeps each position matched to the seasonal term set up from
            // the first season.
            val seasonIndex = index % season
            fitted[index] = level + trend + seasonal[seasonIndex]
            val previousLevel = level
            level = alpha * (series[index] - seasonal[seasonIndex]) + (1 - alpha) * (level + trend)
            trend = beta * (level - previousLevel) + (1 - beta) * trend
            seasonal[seasonIndex] =
                gamma * (series[index] - level) + (1 - gamma) * seasonal[seasonIndex]
        }
        // The forecast adds (h + 1) trend steps and the seasonal term at position (series.size +
        // h) % season.
        return result(
            "holt-winters",
            "موسمي (Holt-Winters)",
            series,
            fitted,
            DoubleArray(horizon) { h -> level + (h + 1) * trend + seasonal[(series.size + h) % season] },
            start,
            "α = ${AdminFormat.decimals(alpha, 2)}، الموسم $season فترات"
        )
    }
}
