/*
 * Fits several forecasting methods to one numeric series, scores each on its in-sample one-step
 * errors, and returns the method with the lowest RMSE plus a band around its forecast. Naive,
 * moving average and simple exponential smoothing always run; Holt and linear regression need at
 * least four points, and seasonal Holt-Winters needs two full seasons. Each method builds a fitted
 * list aligned index-for-index with the series, null where no prediction exists, plus h forecasts,
 * and score turns these into a ForecastMethod. Smoothing weights are chosen by grid search
 * minimizing sse over the fitted values.
 */
package com.pelbevex.erp.data.decision

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object Forecasting {

    fun solve(series: List<Double>, horizon: Int, season: Int = 12): ForecastResult {
        val y = series
        require(y.size >= 3) { "ثلاث فترات على الأقل." }
        // The horizon is clamped to 1..24, so 0 gives one step and 100 gives 24.
        val h = horizon.coerceIn(1, 24)
        val methods = mutableListOf<ForecastMethod>()

        // ألف: الساذج (آخر قيمة)
        run {
            // Each fitted value is the previous observation, and index 0 has none, hence the
            // leading null.
            val fitted = listOf<Double?>(null) + y.dropLast(1)
            val fc = List(h) { y.last() }
            methods.add(score(y, "naive", "الساذج (آخر قيمة)", fitted, fc, ""))
        }
        // باء: المتوسط المتحرك
        run {
            // The window is 3, shrunk to size-1 so a three-point series still gets one fitted
            // value; size 3 gives k=2.
            val k = minOf(3, y.size - 1)
            val fitted = y.indices.map { i -> if (i >= k) y.subList(i - k, i).average() else null }
            val fc = List(h) { y.takeLast(k).average() }
            methods.add(score(y, "ma", "المتوسط المتحرك ($k)", fitted, fc, "n=$k"))
        }
        // جيم: تمهيد أسي (إيجاد أفضل ألفا بالبحث)
        run {
            // Tries alpha from 0.05 to 0.95 in steps of 0.05; the range is never empty, so the 0.3
            // fallback is never used.
            val bestA = (1..19).map { it * 0.05 }.minByOrNull { a -> sse(y, ses(y, a).first) } ?: 0.3
            val (fitted, last) = ses(y, bestA)
            val fc = List(h) { last }
            methods.add(score(y, "ses", "التمهيد الأسي", fitted, fc, "α=${"%.2f".format(Locale.US, bestA)}"))
        }
        // دال: هولت (مستوى واتجاه)
        if (y.size >= 4) {
            var best = Triple(0.3, 0.1, Double.MAX_VALUE)
            for (i in 1..9) for (j in 1..9) {
                // Only the fitted list is needed here; because the comparison is strict, the first
                // of the 81 pairs to reach the lowest SSE is kept.
                val (fitted) = holt(y, i / 10.0, j / 10.0)
                val s = sse(y, fitted)
                if (s < best.third) best = Triple(i / 10.0, j / 10.0, s)
            }
            val (fitted, level, trend) = holt(y, best.first, best.second)
            // The forecast k steps ahead is the final level plus k times the final trend.
            val fc = List(h) { i -> level + (i + 1) * trend }
            methods.add(score(y, "holt", "هولت (مستوى واتجاه)", fitted, fc,
                "α=${best.first} β=${best.second}"))

            // الانحدار الخطي الزمني
            val n = y.size
            // Least squares on the time index 0..n-1, centred at its mean; for n=4, xm=1.5 and the
            // denominator is 2.25+0.25+0.25+2.25=5.
            val xm = (n - 1) / 2.0
            val ym = y.average()
            val slope = (y.indices.sumOf { (it - xm) * (y[it] - ym) }) /
                y.indices.sumOf { (it - xm).pow(2) }
            val intercept = ym - slope * xm
            val fitted2 = y.indices.map { intercept + slope * it }
            // Forecast indices start at n, the first period after the data.
            val fc2 = List(h) { intercept + slope * (n + it) }
            methods.add(score(y, "regression", "الانحدار الخطي", fitted2, fc2,
                "ميل ${"%,.2f".format(Locale.US, slope)}/فترة"))
        }
        // هاء: هولت-ونترز موسمي (عند توفر موسمين على الأقل)
        if (y.size >= season * 2) {
            var best = Triple(0.3, 0.1, 0.1)
            var bestSse = Double.MAX_VALUE
            // Tries 36 combinations of alpha, beta and gamma.
            for (a in listOf(0.1, 0.3, 0.5, 0.7)) for (b in listOf(0.05, 0.1, 0.3)) for (g in listOf(0.1, 0.3, 0.5)) {
                val (fitted) = hw(y, season, h, a, b, g)
                val s = sse(y, fitted)
                if (s < bestSse) { bestSse = s; best = Triple(a, b, g) }
            }
            val (fitted, fc) = hw(y, season, h, best.first, best.second, best.third)
            methods.add(score(y, "hw", "هولت-ونترز (موسمي)", fitted, fc,
                "α=${best.first} β=${best.second} γ=${best.third}، موسم $season"))
        }

        // The lowest RMSE wins; a method with no fitted values scores MAX_VALUE and loses.
        val best = methods.minBy { it.rmse }
        // مجالات ثقة تقريبية : أفق يتّسع
        val lower = best.forecast.mapIndexed { i, v -> maxOf(0.0, v - 1.96 * best.rmse * sqrt(1.0 + i * 0.25)) }
        val upper = best.forecast.mapIndexed { i, v -> v + 1.96 * best.rmse * sqrt(1.0 + i * 0.25) }
        return ForecastResult(methods, best, lower, upper)
    }

    private fun score(y: List<Double>, key: String, title: String,
                      fitted: List<Double?>, fc: List<Double>, params: String): ForecastMethod {
        // Only indices with a non-null fitted value count, so warm-up periods are excluded.
        val errs = y.indices.mapNotNull { i -> fitted[i]?.let { y[i] - it } }
        val mae = if (errs.isEmpty()) Double.MAX_VALUE else errs.sumOf { abs(it) } / errs.size
        val rmse = if (errs.isEmpty()) Double.MAX_VALUE else sqrt(errs.sumOf { it * it } / errs.size)
        val mapes = y.indices.mapNotNull { i ->
            fitted[i]?.let { if (abs(y[i]) > 1e-9) abs((y[i] - it) / y[i]) else null }
        }
        val mape = if (mapes.isEmpty()) null else mapes.average()
        // Forecasts are floored at zero; fitted values are not.
        return ForecastMethod(key, title, fitted, fc.map { maxOf(0.0, it) }, mae, rmse, mape, params)
    }

    private fun sse(y: List<Double>, f: List<Double?>): Double =
        y.indices.sumOf { i -> f[i]?.let { (y[i] - it).pow(2) } ?: 0.0 }

    private fun ses(y: List<Double>, a: Double): Pair<List<Double?>, Double> {
        // fitted[i] is the level before y[i] is absorbed, so the returned level is the flat
        // forecast.
        var level = y[0]
        val fitted = mutableListOf<Double?>(null)
        for (i in 1 until y.size) {
            fitted.add(level)
            level = a * y[i] + (1 - a) * level
        }
        return fitted to level
    }

    private fun holt(y: List<Double>, a: Double, b: Double): Triple<List<Double?>, Double, Double> {
        var level = y[0]
        // The trend starts at the first difference, which needs at least two points.
        var trend = y[1] - y[0]
        val fitted = mutableListOf<Double?>(null)
        for (i in 1 until y.size) {
            fitted.add(level + trend)
            val prevLevel = level
            level = a * y[i] + (1 - a) * (level + trend)
            trend = b * (level - prevLevel) + (1 - b) * trend
        }
        return Triple(fitted, level, trend)
    }

    private fun hw(y: List<Double>, season: Int, h: Int, a: Double, b: Double, g: Double):
        Pair<List<Double?>, List<Double>> {
        var level = y.subList(0, season).average()
        // The initial trend is the per-period change between the first two seasonal means; means
        // 100 and 124 with season 12 give 2.
        var trend = (y.subList(season, 2 * season).average() - level) / season
        // The array is sized past the data; the first season holds initial offsets from the level,
        // and the loop fills later indices.
        val s = DoubleArray(y.size + h)
        for (i in 0 until season) s[i] = y[i] - level
        val fitted = mutableListOf<Double?>()
        repeat(season) { fitted.add(null) }
        for (i in season until y.size) {
            fitted.add(level + trend + s[i - season])
            val prevLevel = level
            level = a * (y[i] - s[i - season]) + (1 - a) * (level + trend)
            trend = b * (level - prevLevel) + (1 - b) * trend
            s[i] = g * (y[i] - level) + (1 - g) * s[i - season]
        }
        // Forecast step i reuses the offset from the last observed season at position i % season.
        val fc = List(h) { i -> level + (i + 1) * trend + s[y.size - season + (i % season)] }
        return fitted to fc
    }
}
