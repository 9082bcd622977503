/*
 * Turns a form's text inputs into an AdminReport for one of two planning tools: price optimisation
 * or a profit risk simulation. Each builder parses table rows with AdmText.rowsOf and checks each
 * cell with n. It passes the values to PlanningTools or RiskSimulation, then fills the report's
 * figures, table, bars and notes inside one apply block. Bad input stops the build with an
 * AdminInputException whose message names the observation or input at fault. Tone becomes Warning
 * when a threshold on the result is crossed, and Success otherwise.
 */
package com.pelbevex.erp.domain.admintools

object AdminRunner {

    /**
     * [PlanningTools.optimizePrice]: تُجرّب منحنيات طلب وتختار الأفضل.
     */
    private fun pricing(i: Map<String, String>): AdminReport {
        val rows = AdmText.rowsOf(i["priceRows"])
        val points = rows.mapIndexed { index, r ->
            if (r.size != 2) {
                throw AdminInputException("المشاهدة ${index + 1}: أدخل السعر والكمية.")
            }
            PlanningTools.PricePoint(
                price = n(r[0], "المشاهدة ${index + 1}: السعر"),
                quantity = n(r[1], "المشاهدة ${index + 1}: الكمية"),
            )
        }
        val cost = n(i["priceCost"], "التكلفة المتغيرة")

        val result = PlanningTools.optimizePrice(points, cost)
        val best = result.best

        // مقارنة بما تحقق: أفضل مشاهدة بنفس منطق الهامش.
        val current = points.maxBy { (it.price - cost) * it.quantity }
        val currentMargin = (current.price - cost) * current.quantity

        // السعر الأمثل خارج المُجرّب أو ضعف ملاءمة منحنى الطلب يجعلان النتيجة تحذيرًا.
        val tone = if (result.outsideRange || best.rSquared < 0.6) {
            AdminTone.Warning
        } else {
            AdminTone.Success
        }

        val report = AdminReport(
            kind = "pricing",
            tone = tone,
            headline = "السعر الأمثل ${f(best.optimalPrice)}: " +
                "يبيع نحو ${f(best.quantity)} بهامش ${f(best.profit)}",
        ).apply {
            figures += "السعر الأمثل" to f(best.optimalPrice)
            figures += "الكمية المتوقعة" to f(best.quantity)
            figures += "هامش المساهمة المتوقع" to f(best.profit)
            figures += "أفضل ما تحقق فعلًا" to
                "${f(currentMargin)} عند ${f(current.price)}"
            figures += "دقة منحنى الطلب R²" to f(best.rSquared)

            tables += AdminTable(
                title = "منحنيات الطلب المجرّبة",
                headers = listOf(
                    "المنحنى", "R²", "السعر الأمثل", "الكمية", "الهامش", "الوصف",
                ),
                rows = result.models.map { m ->
                    listOf(
                        m.name,
                        f(m.rSquared),
                        f(m.optimalPrice),
                        f(m.quantity),
                        f(m.profit),
                        m.equation,
                    )
                },
                emphasizeRow = 2,
            )

            // أسعار الشريط من 80% من أدنى سعر مُجرّب (لا تحت التكلفة) إلى 120% من أعلاه.
            val floor = maxOf(cost, result.minPrice * 0.8)
            // Keeping the ceiling at least 1% above the floor stops the range from collapsing when
            // cost exceeds 120% of the highest price. For example, with prices 10–20 and cost 6:
            // floor = max(6, 8) = 8 and ceiling = max(8.08, 24) = 24.
            val ceilPrice = maxOf(floor * 1.01, result.maxPrice * 1.2)
            barsTitle = "هامش المساهمة عند كل سعر"
            val steps = 10
            // The range 0..steps includes both ends, so it yields 11 evenly spaced prices, 1.6
            // apart in the example above.
            for (s in 0..steps) {
                val p = floor + (ceilPrice - floor) * s.toDouble() / steps
                // الطلب لا يقل عن الصفر.
                val demand = maxOf(0.0, best.demand(p))
                // The floor is never below cost and demand is clamped at zero, so every bar's
                // margin is zero or more.
                val margin = (p - cost) * demand
                bars += AdminBar(
                    label = "بسعر ${f(p)}",
                    value = margin,
                    annotation = f(margin),
                )
            }

            if (result.outsideRange) {
                notes += "السعر الأمثل خارج الأسعار التي جُرّبت " +
                    "(${f(result.minPrice)}–${f(result.maxPrice)}): " +
                    "اختبره تدريجيًا، فالمنحنى هناك تقدير."
            }
            notes += "يفترض أن الكمية تتغير بالسعر وحده؛ " +
                "المواسم والعروض والمنافسون قد تغير الطلب."
        }
        return report
    }

    /**
     * [RiskSimulation.simulateProfit]: الربح من عدة مدخلات متغيرة.
     */
    private fun profitSimulation(i: Map<String, String>): AdminReport {
        val rows = AdmText.rowsOf(i["riskTable"])
        val names = AdminForms.riskInputs
        // There must be one row per name in AdminForms.riskInputs, each with min, most likely and
        // max. Rows match names by position.
        if (rows.size != names.size || rows.any { it.size != 3 }) {
            throw AdminInputException("أدخل أدنى قيمة والأكثر احتمالًا وأعلى قيمة لكل مدخل.")
        }
        val ranges = rows.mapIndexed { idx, r ->
            RiskSimulation.Range3(
                name = names[idx],
                min = n(r[0], "${names[idx]}: أدنى قيمة"),
                mostLikely = n(r[1], "${names[idx]}: الأكثر احتمالًا"),
                max = n(r[2], "${names[idx]}: أعلى قيمة"),
            )
        }

        // The ranges are passed positionally, so the first four rows must follow the order of
        // riskInputs.
        val result = RiskSimulation.simulateProfit(
            ranges[0], ranges[1], ranges[2], ranges[3],
            AdmText.integer(i["simCount"], "عدد التجارب", 100, 200_000),
            AdmText.integer(i["simSeed"], "بذرة التكرار", Int.MIN_VALUE, Int.MAX_VALUE),
        )

        // tone: خسارة في أكثر من 20% من التجارب تحذير.
        val tone = if (result.probabilityOfLoss > 0.2) AdminTone.Warning else AdminTone.Success
        // The first tornado entry is treated as the most influential input, matching the table's
        // largest-first order.
        val top = result.tornado[0]

        val report = AdminReport(
            kind = "simulation",
            tone = tone,
            headline = "الربح المتوقع ${f(result.mean)}، " +
                "واحتمال الخسارة ${pct(result.probabilityOfLoss)}؛ " +
                "أكثر ما يؤثر: ${top.name}",
        ).apply {
            figures += "متوسط الربح" to f(result.mean)
            figures += "الربح في الحالة الأرجح" to f(result.mostLikelyProfit)
            figures += "المئين 5 (حالة سيئة)" to f(result.p05)
            figures += "الوسيط" to f(result.p50)
            figures += "المئين 95 (حالة جيدة)" to f(result.p95)
            figures += "احتمال الخسارة" to pct(result.probabilityOfLoss)
            // The average loss is shown only when at least one trial lost money.
            if (result.probabilityOfLoss > 0.0) {
                figures += "متوسط الخسارة إن وقعت" to f(result.expectedLoss)
            }

            tables += AdminTable(
                title = "أثر كل مدخل على الربح (من الأكثر تأثيرًا)",
                headers = listOf(
                    "المدخل",
                    "الربح عند قيمته المنخفضة (م10)",
                    "الربح عند قيمته المرتفعة (م90)",
                    "مدى التأثير",
                ),
                rows = result.tornado.map { b ->
                    listOf(b.name, f(b.atLow), f(b.atHigh), f(b.width))
                },
                emphasizeRow = 3,
            )

            barsTitle = "توزيع الربح (عدد التجارب في كل نطاق)"
            for (bar in result.histogram) {
                bars += AdminBar(
                    label = "${f(bar.from)} إلى ${f(bar.to)}",
                    value = bar.count.toDouble(),
                    annotation = pct(bar.count.toDouble() / result.samples),
                )
            }

            notes += "90% من التجارب بين ${f(result.p05)} و${f(result.p95)}، " +
                "بافتراض استقلال المدخلات وصحة نطاقاتها."
            notes += "مدى التأثير: الفرق في الربح بين القيمة المنخفضة والمرتفعة للمدخل " +
                "مع بقاء البقية على قيمتها الأرجح؛ ركّز على تقليل عدم اليقين في المدخل الأول."
            // The seed is echoed back so the user can reproduce the same run.
            notes += "البذرة ${result.seed}: إعادة التشغيل بها تعطي النتائج نفسها."
        }
        return report
    }
}
