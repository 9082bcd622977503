/*
 * Turns raw form text into AdminReport objects, one for a triangular-distribution simulation and
 * one for a forecast. Each private builder parses its inputs through AdmText and hands the math to
 * ManagementScience or Forecasting. It then fills the report's figures, tables, bars and notes in
 * the order they are shown. Tone becomes Warning when a negative outcome is more than 20% likely
 * or when the best forecast model's relative error is above 30%.
 */
package com.pelbevex.erp.domain.admintools

import java.time.YearMonth

object AdminRunner {

    private fun simulation(inputs: Map<String, String>): AdminReport {
        // The trial count is limited to 100..50,000. The seed is reported back in the notes so the
        // same run can be reproduced.
        val r = ManagementScience.simulateTriangular(
            n(inputs["simMin"], "أسوأ قيمة"),
            n(inputs["simLikely"], "القيمة الأكثر احتمالًا"),
            n(inputs["simMax"], "أفضل قيمة"),
            AdmText.integer(inputs["simCount"], "عدد التجارب", 100, 50_000),
            AdmText.integer(inputs["simSeed"], "بذرة التكرار", Int.MIN_VALUE, Int.MAX_VALUE),
        )
        val r2 = AdminReport(
            "simulation",
            if (r.probabilityBelowZero > 0.2) AdminTone.Warning else AdminTone.Success,
            "المتوسط المتوقع ${f(r.mean)}، واحتمال نتيجة سالبة ${pct(r.probabilityBelowZero)}",
        )
        r2.figures += "المتوسط" to f(r.mean)
        r2.figures += "الوسيط" to f(r.median)
        r2.figures += "المئين 5 (حالة سيئة)" to f(r.p05)
        r2.figures += "المئين 95 (حالة جيدة)" to f(r.p95)
        r2.figures += "احتمال نتيجة سالبة" to pct(r.probabilityBelowZero)
        r2.figures += "التجارب" to whole(r.samples.toLong())
        r2.notes += "90% من النتائج المحاكاة بين ${f(r.p05)} و${f(r.p95)}، بافتراض صحة التوزيع المدخل."
        r2.notes += "البذرة ${r.seed}: إعادة التشغيل بها تعطي النتائج نفسها."
        return r2
    }

    // ---------- التنبؤ ----------

    private fun nextMonth(month: String): String =
        runCatching { YearMonth.parse(month).plusMonths(1).toString() }.getOrDefault(month)

    private fun forecast(inputs: Map<String, String>, opts: AdminOptions): AdminReport {
        val series = AdmText.vector(inputs["forecast"], "القيم")
        val labels = AdminForms.forecastLabels(series.size, opts)
        // Labels count as months only when one month was given for every value, for example 24
        // months for 24 values.
        val monthly = opts.forecastMonths.size == series.size
        // coerceIn keeps a stored choice that is out of range from indexing past the list. A
        // negative second value means automatic.
        val chosen = AdminForms.seasonChoices[
            opts.seasonChoice.coerceIn(0, AdminForms.seasonChoices.lastIndex)
        ].second
        // For example, automatic mode on a monthly series uses a season length of 12, while a
        // non-monthly series gets 0.
        val season = when {
            chosen >= 0 -> chosen
            // في الوضع التلقائي: الشهري يُجرَّب موسميًا سنويًا، والباقي ينتظر إعدادًا صريحًا
            monthly -> 12
            else -> 0
        }
        val cmp = Forecasting.compare(series, opts.horizon, season)
        val best = cmp.best
        val futureLabels = mutableListOf<String>()
        // Monthly labels are chained, each one month after the previous, starting from the last
        // observed label. If a label does not parse as a year-month, nextMonth returns it
        // unchanged. Non-monthly labels keep counting on, so a 10-value series continues with
        // periods 11, 12 and so on.
        for (h in 0 until best.forecast.size) {
            futureLabels += when {
                monthly -> nextMonth(if (h == 0) labels.last() else futureLabels[h - 1])
                else -> "الفترة ${series.size + h + 1}"
            }
        }

        val report = AdminReport(
            "forecast",
            if ((best.mape ?: 0.0) > 0.30) AdminTone.Warning else AdminTone.Success,
            "التوقع لـ${futureLabels[0]}: ${f(best.forecast[0])} • " +
                "أدق نموذج: ${best.name}" +
                (if (opts.forecastSourceName.isNotEmpty() && monthly) " • ${opts.forecastSourceName}" else ""),
        )
        report.figures += "توقع ${futureLabels[0]}" to f(best.forecast[0])
        report.figures += "مجموع الفترات الـ${futureLabels.size} القادمة" to f(best.forecast.sum())
        report.figures += "أدق نموذج" to best.name
        report.figures += "متوسط الخطأ المطلق" to f(best.mae)
        report.figures += "متوسط الخطأ النسبي" to (best.mape?.let(::pct) ?: "—")

        report.tables += AdminTable(
            "التوقع",
            listOf("الفترة", "القيمة المتوقعة"),
            futureLabels.mapIndexed { i, l -> listOf(l, f(best.forecast[i])) },
            1,
        )
        report.tables += AdminTable(
            "مقارنة النماذج على السلسلة نفسها",
            listOf("الترتيب", "النموذج", "متوسط الخطأ المطلق", "متوسط الخطأ النسبي", "المعاملات"),
            cmp.models.mapIndexed { i, m ->
                listOf((i + 1).toString(), m.name, f(m.mae),
                    m.mape?.let(::pct) ?: "—", m.parameters)
            },
            1,
        )

        report.barsTitle = "الفعلي مقابل «${best.name}» ثم التوقع"
        // Where the best model's fitted value is NaN, the bar label shows only the actual value.
        series.forEachIndexed { i, v ->
            report.bars += AdminBar(labels[i], v,
                if (best.fitted[i].isNaN()) f(v)
                else "${f(v)} (النموذج ${f(best.fitted[i])})")
        }
        futureLabels.forEachIndexed { i, l ->
            report.bars += AdminBar("$l (توقع)", best.forecast[i], f(best.forecast[i]))
        }

        // evaluationStart is zero-based, so 1 is added for display.
        report.notes += "كل نموذج يتوقع كل فترة من الفترات السابقة لها فقط، وتُقارن الأخطاء من الفترة " +
            "${cmp.evaluationStart + 1} حتى الأخيرة."
        report.notes += if (cmp.seasonLength > 0)
            "النماذج الموسمية مفعّلة بموسم من ${cmp.seasonLength} فترات."
        else "النماذج الموسمية تحتاج موسمين كاملين على الأقل وتحديد طول الموسم."
        if ((best.mape ?: 0.0) > 0.30) {
            report.notes += "الخطأ النسبي أعلى من 30%: السلسلة متقلبة؛ استخدم التوقع نطاقًا تقريبيًا لا رقمًا دقيقًا."
        }
        return report
    }

}
