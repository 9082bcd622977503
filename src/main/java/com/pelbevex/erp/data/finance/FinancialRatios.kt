/*
 * Defines a catalogue of financial ratios and turns them into graded results. Each ratio has
 * Arabic texts, numerator and denominator functions over a RatioIn, a scale, a unit, and good and
 * watch bands. read builds period inputs from a FinanceBook for the chosen range and for the same
 * range a year earlier, then evaluates every definition against both. Each RatioResult therefore
 * carries the current value, its raw numerator and denominator, and the prior value. grade,
 * format, statusText and reading interpret one result, score and groupScore fold grades into
 * percentages, and duPont splits return on equity from the same FrData. The object keeps no
 * mutable state, so these calls can follow read in any order.
 */
package com.pelbevex.erp.data.finance

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * أدلة النسب المالية: التعريف والمعنى والمعادلة المستخدمة واستنتاج كل نسبة
 * النطاق الجيد [goodMin..goodMax] يعطي الدرجة 2، والنطاق [warnMin..warnMax] خارجه يعطي 1،
 * وما عداهما 0.
 */
object FinancialRatios {

    /** المجموعات: المفتاح، الاسم، والوصف. */
    val groups: List<Triple<String, String, String>> = listOf(
        Triple("liquidity", "نسب السيولة",
            "قدرة المنشأة على سداد التزاماتها قصيرة الأجل من أصولها المتداولة."),
        Triple("profitability", "نسب الربحية",
            "قدرة المنشأة على تحقيق الربح من مبيعاتها وأصولها وأموال ملاكها."),
        Triple("activity", "نسب النشاط والكفاءة",
            "مدى كفاءة إدارة الأصول: سرعة بيع المخزون وتحصيل العملاء وسداد الموردين."),
        Triple("leverage", "نسب المديونية والملاءة",
            "اعتماد المنشأة على الديون مقابل أموال الملاك، وقدرتها على الوفاء بها في الأجل الطويل."),
        Triple("cashflow", "نسب التدفقات النقدية",
            "قدرة الأرباح على التحول إلى نقد يغطي الالتزامات (تقديرية من تغير رأس المال العامل)."),
        Triple("growth", "نسب النمو",
            "تطور حجم النشاط والأرباح والأصول مقارنة بالفترة نفسها من السنة السابقة.")
    )

    /**
     * The order of this list is the order of read's results. Amount entries such as working
     * capital use a constant denominator of 1.0 with scale 1, so their value is the raw amount.
     * Their watch band is the single point -1e12, so any negative amount grades 0. The growth
     * entries divide by the absolute prior figure, so the sign comes from the change alone: prior
     * net -100 and current 50 give 150 / 100 × 100 = 150%. Denominators that return 0.0 on purpose
     * (zero days, non-positive net profit, no revenue and no cost) make evaluate yield null.
     */
    val defs: List<RatioDef> = listOf(
        // 1. السيولة
        r("liquidity", "نسبة التداول",
            "تقيس كم ريالًا من الأصول المتداولة يقابل كل ريال من الالتزامات المتداولة.",
            "الأصول المتداولة ÷ الالتزامات المتداولة",
            "الأصول المتداولة", "الالتزامات المتداولة",
            { it.end.currentAssets }, { it.end.currentLiabilities }, 1.0, "مرة",
            1.5, 3.0, 1.0, 4.0,
            "الأصول المتداولة لا تكفي لتغطية الالتزامات قصيرة الأجل؛ عزّز النقد أو التحصيل أو أعد جدولة الالتزامات.",
            "سيولة زائدة غير مستغلة؛ يمكن استثمار جزء منها أو تخفيض المخزون والذمم المدينة."),
        r("liquidity", "نسبة السيولة السريعة",
            "مثل نسبة التداول لكن دون المخزون، لأنه أبطأ الأصول تحولًا إلى نقد.",
            "(الأصول المتداولة − المخزون) ÷ الالتزامات المتداولة",
            "الأصول المتداولة دون المخزون", "الالتزامات المتداولة",
            { it.end.currentAssets - it.end.inventory }, { it.end.currentLiabilities }, 1.0, "مرة",
            1.0, 2.0, 0.7, 3.0,
            "سداد الالتزامات القصيرة يعتمد على بيع المخزون؛ أي تباطؤ في المبيعات يضغط على السيولة.",
            "أصول سريعة كثيرة معطلة في النقد أو الذمم المدينة."),
        r("liquidity", "النسبة النقدية",
            "أشد اختبارات السيولة: النقد وحده مقابل الالتزامات المتداولة.",
            "النقد وما في حكمه ÷ الالتزامات المتداولة",
            "النقد في الصندوق والبنوك", "الالتزامات المتداولة",
            { it.end.cash }, { it.end.currentLiabilities }, 1.0, "مرة",
            0.2, 1.0, 0.1, 2.0,
            "النقد المتاح قليل مقارنة بالالتزامات المستحقة قريبًا.",
            "نقد كبير غير مستثمر يقلل العائد."),
        r("liquidity", "رأس المال العامل",
            "الفائض من الأصول المتداولة بعد سداد الالتزامات المتداولة، وهو هامش أمان التشغيل.",
            "الأصول المتداولة − الالتزامات المتداولة",
            "رأس المال العامل", "",
            { it.end.workingCapital }, { 1.0 }, 1.0, "ر.س", 0.0, 1e12, -1e12, -1e12,
            "رأس المال العامل سالب: الالتزامات القصيرة أكبر من الأصول المتداولة.", ""),
        r("liquidity", "رأس المال العامل إلى الأصول",
            "نسبة هامش الأمان التشغيلي من حجم المنشأة.",
            "(الأصول المتداولة − الالتزامات المتداولة) ÷ إجمالي الأصول × 100",
            "رأس المال العامل", "إجمالي الأصول",
            { it.end.workingCapital }, { it.end.assets }, 100.0, "%",
            10.0, 50.0, 0.0, 60.0,
            "هامش أمان التشغيل ضعيف مقارنة بحجم الأصول.",
            "جزء كبير من الأصول محبوس في رأس المال العامل."),

        // 2. الربحية
        r("profitability", "هامش مجمل الربح",
            "ما يبقى من كل 100 ريال مبيعات بعد تكلفة البضاعة المباعة؛ يعكس التسعير وكفاءة الشراء أو الإنتاج.",
            "مجمل الربح ÷ صافي الإيرادات × 100",
            "مجمل الربح", "صافي الإيرادات",
            { it.t.gross }, { it.t.revenue }, 100.0, "%",
            25.0, 100.0, 10.0, 25.0,
            "الهامش منخفض: راجع أسعار البيع أو تكلفة الشراء والخصومات الممنوحة.", ""),
        r("profitability", "هامش الربح التشغيلي",
            "الربح من النشاط الرئيسي بعد كل المصروفات التشغيلية لكل 100 ريال مبيعات.",
            "الربح التشغيلي ÷ صافي الإيرادات × 100",
            "الربح التشغيلي", "صافي الإيرادات",
            { it.t.operating }, { it.t.revenue }, 100.0, "%",
            10.0, 100.0, 0.0, 10.0,
            "المصروفات التشغيلية تستهلك معظم مجمل الربح.", ""),
        r("profitability", "هامش صافي الربح",
            "صافي ما تربحه المنشأة من كل 100 ريال مبيعات بعد جميع المصروفات.",
            "صافي الربح ÷ صافي الإيرادات × 100",
            "صافي الربح", "صافي الإيرادات",
            { it.t.net }, { it.t.revenue }, 100.0, "%",
            8.0, 100.0, 0.0, 8.0,
            "صافي الربح ضعيف أو سالب؛ ابحث عن البنود التي تستهلك الربح.", ""),
        r("profitability", "العائد على الأصول (ROA)",
            "كفاءة استخدام كل الأصول في تحقيق الربح، سنويًا.",
            "صافي الربح السنوي ÷ متوسط إجمالي الأصول × 100",
            "صافي الربح السنوي", "متوسط إجمالي الأصول",
            { it.t.net * it.ann }, { it.avg { a -> a.assets } }, 100.0, "%",
            5.0, 100.0, 0.0, 5.0,
            "الأصول لا تولد ربحًا كافيًا؛ قد تكون هناك أصول معطلة.", ""),
        r("profitability", "العائد على حقوق الملكية (ROE)",
            "العائد الذي يحققه الملاك على أموالهم المستثمرة، سنويًا.",
            "صافي الربح السنوي ÷ متوسط حقوق الملكية × 100",
            "صافي الربح السنوي", "متوسط حقوق الملكية",
            { it.t.net * it.ann }, { it.avg { e -> e.equity } }, 100.0, "%",
            15.0, 100.0, 0.0, 15.0,
            "عائد الملاك منخفض مقارنة ببدائل الاستثمار.", ""),
        r("profitability", "تكلفة المبيعات إلى الإيرادات",
            "الجزء من المبيعات الذي تستهلكه تكلفة البضاعة؛ كلما انخفض كان أفضل.",
            "تكلفة المبيعات ÷ صافي الإيرادات × 100",
            "تكلفة المبيعات", "صافي الإيرادات",
            { it.t.cost }, { it.t.revenue }, 100.0, "%",
            0.0, 75.0, 75.0, 90.0, "",
            "تكلفة البضاعة مرتفعة مقارنة بالمبيعات؛ راجع الشراء والتسعير والهدر."),
        r("profitability", "المصروفات التشغيلية إلى الإيرادات",
            "عبء المصروفات الإدارية والتسويقية على المبيعات؛ كلما انخفض كان أفضل.",
            "المصروفات التشغيلية ÷ صافي الإيرادات × 100",
            "المصروفات التشغيلية", "صافي الإيرادات",
            { it.t.opex }, { it.t.revenue }, 100.0, "%",
            0.0, 25.0, 25.0, 40.0, "",
            "المصروفات التشغيلية مرتفعة؛ راجع الإيجارات والرواتب والتسويق."),

        // 3. النشاط والكفاءة
        r("activity", "معدل دوران الأصول",
            "كم ريالًا من المبيعات تولده كل ريال من الأصول سنويًا.",
            "صافي الإيرادات السنوية ÷ متوسط إجمالي الأصول",
            "صافي الإيرادات السنوية", "متوسط إجمالي الأصول",
            { it.t.revenue * it.ann }, { it.avg { a -> a.assets } }, 1.0, "مرة",
            1.0, 1e12, 0.5, 1.0,
            "الأصول كبيرة مقارنة بحجم المبيعات؛ استغلال ضعيف للأصول.", ""),
        r("activity", "معدل دوران المخزون",
            "عدد مرات بيع المخزون وتجديده خلال السنة.",
            "تكلفة المبيعات السنوية ÷ متوسط المخزون",
            "تكلفة المبيعات السنوية", "متوسط المخزون",
            { it.t.cost * it.ann }, { it.avg { a -> a.inventory } }, 1.0, "مرة",
            4.0, 12.0, 2.0, 20.0,
            "المخزون بطيء الحركة؛ راجع الأصناف الراكدة وكميات الشراء.",
            "المخزون يدور بسرعة كبيرة؛ قد تتعرض لنفاد الأصناف."),
        r("activity", "متوسط فترة بقاء المخزون",
            "عدد الأيام التي يبقى فيها المخزون قبل بيعه.",
            "متوسط المخزون ÷ تكلفة المبيعات × أيام الفترة",
            "متوسط المخزون", "تكلفة المبيعات اليومية",
            { it.avg { a -> a.inventory } }, { if (it.days == 0) 0.0 else it.t.cost / it.days }, 1.0, "يوم",
            0.0, 90.0, 90.0, 150.0, "",
            "المخزون يبقى طويلًا قبل بيعه ويحبس النقد."),
        r("activity", "معدل دوران الذمم المدينة",
            "عدد مرات تحصيل رصيد العملاء خلال السنة.",
            "صافي الإيرادات السنوية ÷ متوسط الذمم المدينة",
            "صافي الإيرادات السنوية", "متوسط الذمم المدينة",
            { it.t.revenue * it.ann }, { it.avg { a -> a.receivables } }, 1.0, "مرة",
            6.0, 1e12, 4.0, 6.0,
            "التحصيل من العملاء بطيء.", ""),
        r("activity", "متوسط فترة التحصيل",
            "عدد الأيام بين البيع الآجل وتحصيل قيمته.",
            "متوسط الذمم المدينة ÷ صافي الإيرادات × أيام الفترة",
            "متوسط الذمم المدينة", "الإيرادات اليومية",
            { it.avg { a -> a.receivables } }, { if (it.days == 0) 0.0 else it.t.revenue / it.days }, 1.0, "يوم",
            0.0, 60.0, 60.0, 90.0, "",
            "العملاء يتأخرون في السداد؛ شدّد سياسة الائتمان ومتابعة التحصيل."),
        r("activity", "معدل دوران الذمم الدائنة",
            "عدد مرات سداد أرصدة الموردين خلال السنة.",
            "تكلفة المبيعات السنوية ÷ متوسط الذمم الدائنة",
            "تكلفة المبيعات السنوية", "متوسط الذمم الدائنة",
            { it.t.cost * it.ann }, { it.avg { a -> a.payables } }, 1.0, "مرة",
            4.0, 12.0, 2.0, 20.0,
            "السداد للموردين بطيء جدًا؛ قد يضر بالعلاقة والائتمان.",
            "تسدد للموردين بسرعة كبيرة؛ يمكن الاستفادة من فترات الائتمان."),
        r("activity", "متوسط فترة السداد",
            "عدد الأيام التي تأخذها المنشأة لسداد مشترياتها الآجلة.",
            "متوسط الذمم الدائنة ÷ تكلفة المبيعات × أيام الفترة",
            "متوسط الذمم الدائنة", "تكلفة المبيعات اليومية",
            { it.avg { a -> a.payables } }, { if (it.days == 0) 0.0 else it.t.cost / it.days }, 1.0, "يوم",
            30.0, 90.0, 15.0, 120.0,
            "تسدد بسرعة أكبر مما تحصّل؛ يضغط على السيولة.",
            "تأخر في سداد الموردين."),
        r("activity", "دورة التحول النقدي",
            "عدد الأيام بين دفع ثمن البضاعة وتحصيل قيمة بيعها نقدًا.",
            "فترة بقاء المخزون + فترة التحصيل − فترة السداد",
            "عدد الأيام", "",
            { it.inventoryDays + it.collectionDays - it.paymentDays },
            { if (kotlin.math.abs(it.t.revenue) < 1e-9 && kotlin.math.abs(it.t.cost) < 1e-9) 0.0 else 1.0 }, 1.0, "يوم",
            -30.0, 60.0, 60.0, 120.0, "",
            "المال يبقى طويلًا في المخزون والعملاء قبل أن يعود نقدًا."),
        r("activity", "معدل دوران رأس المال العامل",
            "كم ريالًا من المبيعات يولدها كل ريال من رأس المال العامل سنويًا.",
            "صافي الإيرادات السنوية ÷ متوسط رأس المال العامل",
            "صافي الإيرادات السنوية", "متوسط رأس المال العامل",
            { it.t.revenue * it.ann }, { it.avg { a -> a.workingCapital } }, 1.0, "مرة",
            2.0, 10.0, 0.5, 15.0,
            "رأس المال العامل كبير مقارنة بالمبيعات، أو سالب.",
            "رأس المال العامل ضيق جدًا مقارنة بحجم المبيعات."),

        // 4. المديونية والملاءة
        r("leverage", "نسبة المديونية",
            "الجزء من الأصول الممو\u064e\u0651ل بالديون؛ كلما انخفض كانت المنشأة أكثر أمانًا.",
            "إجمالي الالتزامات ÷ إجمالي الأصول × 100",
            "إجمالي الالتزامات", "إجمالي الأصول",
            { it.end.liabilities }, { it.end.assets }, 100.0, "%",
            0.0, 50.0, 50.0, 70.0, "",
            "الاعتماد على الديون مرتفع ويزيد المخاطر المالية."),
        r("leverage", "الدين إلى حقوق الملكية",
            "كم ريالًا من الديون يقابل كل ريال من أموال الملاك.",
            "إجمالي الالتزامات ÷ حقوق الملكية",
            "إجمالي الالتزامات", "حقوق الملكية",
            { it.end.liabilities }, { it.end.equity }, 1.0, "مرة",
            0.0, 1.0, 1.0, 2.0,
            "حقوق الملكية سالبة: الخسائر المتراكمة تجاوزت رأس المال.",
            "الديون أكبر من أموال الملاك."),
        r("leverage", "نسبة الملكية",
            "الجزء من الأصول الممو\u064e\u0651ل بأموال الملاك.",
            "حقوق الملكية ÷ إجمالي الأصول × 100",
            "حقوق الملكية", "إجمالي الأصول",
            { it.end.equity }, { it.end.assets }, 100.0, "%",
            50.0, 100.0, 30.0, 50.0,
            "مساهمة الملاك في التمويل منخفضة.", ""),
        r("leverage", "مضاعف حقوق الملكية",
            "حجم الأصول لكل ريال من حقوق الملكية؛ يقيس الرافعة المالية.",
            "إجمالي الأصول ÷ حقوق الملكية",
            "إجمالي الأصول", "حقوق الملكية",
            { it.end.assets }, { it.end.equity }, 1.0, "مرة",
            1.0, 2.0, 2.0, 3.0, "حقوق الملكية سالبة.",
            "رافعة مالية مرتفعة تضاعف المخاطر."),
        r("leverage", "الالتزامات المتداولة إلى إجمالي الالتزامات",
            "الجزء من الديون المستحق خلال سنة؛ كلما ارتفع زاد الضغط على السيولة.",
            "الالتزامات المتداولة ÷ إجمالي الالتزامات × 100",
            "الالتزامات المتداولة", "إجمالي الالتزامات",
            { it.end.currentLiabilities }, { it.end.liabilities }, 100.0, "%",
            0.0, 70.0, 70.0, 90.0, "",
            "معظم الديون قصيرة الأجل؛ يفضل تحويل جزء منها إلى تمويل طويل الأجل."),
        r("leverage", "الأصول غير المتداولة إلى حقوق الملكية",
            "مدى تمويل الأصول الثابتة من أموال الملاك.",
            "الأصول غير المتداولة ÷ حقوق الملكية × 100",
            "الأصول غير المتداولة", "حقوق الملكية",
            { it.end.nonCurrentAssets }, { it.end.equity }, 100.0, "%",
            0.0, 100.0, 100.0, 150.0,
            "حقوق الملكية سالبة.", "الأصول الثابتة ممولة بالديون."),

        // 5. التدفقات النقدية
        r("cashflow", "التدفق النقدي التشغيلي (تقديري)",
            "النقد الذي ولّده النشاط: صافي الربح معدّلًا بتغير الذمم المدينة والمخزون والذمم الدائنة.",
            "صافي الربح + نقص الذمم المدينة + نقص المخزون + زيادة الذمم الدائنة",
            "التدفق النقدي التشغيلي", "",
            { it.operatingCashFlow }, { 1.0 }, 1.0, "ر.س", 0.0, 1e12, -1e12, -1e12,
            "النشاط يستهلك نقدًا أكثر مما يولد.", ""),
        r("cashflow", "التدفق التشغيلي إلى الالتزامات المتداولة",
            "قدرة النقد الذي يولده النشاط على تغطية الالتزامات القصيرة، سنويًا.",
            "التدفق النقدي التشغيلي السنوي ÷ الالتزامات المتداولة",
            "التدفق التشغيلي السنوي", "الالتزامات المتداولة",
            { it.operatingCashFlow * it.ann }, { it.end.currentLiabilities }, 1.0, "مرة",
            0.4, 1e12, 0.2, 0.4,
            "النقد التشغيلي لا يكفي لتغطية الالتزامات القصيرة.", ""),
        r("cashflow", "جودة الأرباح",
            "هل الأرباح المحاسبية تتحول إلى نقد فعلي؟ أكثر من 1 يعني أرباحًا مدعومة بالنقد.",
            "التدفق النقدي التشغيلي ÷ صافي الربح",
            "التدفق النقدي التشغيلي", "صافي الربح",
            { it.operatingCashFlow }, { if (it.t.net > 0) it.t.net else 0.0 }, 1.0, "مرة",
            1.0, 1e12, 0.5, 1.0,
            "الأرباح محبوسة في الذمم والمخزون ولم تتحول إلى نقد.", ""),
        r("cashflow", "التغير في النقد",
            "زيادة أو نقص النقد في الصندوق والبنوك خلال الفترة.",
            "النقد آخر الفترة − النقد أول الفترة",
            "التغير في النقد", "",
            { it.end.cash - it.start.cash }, { 1.0 }, 1.0, "ر.س", 0.0, 1e12, -1e12, 0.0,
            "النقد انخفض خلال الفترة.", ""),

        // 6. النمو
        r("growth", "نمو الإيرادات",
            "معدل زيادة المبيعات عن الفترة نفسها من السنة السابقة.",
            "(إيرادات الفترة − إيرادات السنة السابقة) ÷ إيرادات السنة السابقة × 100",
            "الزيادة في الإيرادات", "إيرادات السنة السابقة",
            { it.t.revenue - (it.previousTotals?.revenue ?: 0.0) },
            { abs(it.previousTotals?.revenue ?: 0.0) }, 100.0, "%",
            5.0, 1e12, 0.0, 5.0,
            "المبيعات تتراجع عن السنة السابقة.", ""),
        r("growth", "نمو صافي الربح",
            "معدل زيادة صافي الربح عن الفترة نفسها من السنة السابقة.",
            "(صافي ربح الفترة − صافي ربح السنة السابقة) ÷ |صافي ربح السنة السابقة| × 100",
            "الزيادة في صافي الربح", "صافي ربح السنة السابقة",
            { it.t.net - (it.previousTotals?.net ?: 0.0) },
            { abs(it.previousTotals?.net ?: 0.0) }, 100.0, "%",
            5.0, 1e12, 0.0, 5.0,
            "الأرباح تتراجع عن السنة السابقة.", ""),
        r("growth", "نمو إجمالي الأصول",
            "معدل توسع حجم المنشأة عن نفس التاريخ من السنة السابقة.",
            "(الأصول الآن − الأصول قبل سنة) ÷ الأصول قبل سنة × 100",
            "الزيادة في الأصول", "الأصول قبل سنة",
            { it.end.assets - (it.previousEnd?.assets ?: 0.0) }, { abs(it.previousEnd?.assets ?: 0.0) }, 100.0, "%",
            0.0, 1e12, -10.0, 0.0, "حجم الأصول ينكمش.", ""),
        r("growth", "نمو حقوق الملكية",
            "معدل زيادة أموال الملاك من الأرباح أو الزيادات الرأسمالية.",
            "(حقوق الملكية الآن − قبل سنة) ÷ حقوق الملكية قبل سنة × 100",
            "الزيادة في حقوق الملكية", "حقوق الملكية قبل سنة",
            { it.end.equity - (it.previousEnd?.equity ?: 0.0) }, { abs(it.previousEnd?.equity ?: 0.0) }, 100.0, "%",
            0.0, 1e12, -10.0, 0.0, "حقوق الملكية تتآكل بالخسائر أو المسحوبات.", "")
    )

    /**
     * Forwards every argument by position into RatioDef. A swapped pair in a call above,
     * especially among the four band bounds (goodMin, goodMax, warnMin, warnMax), would compile
     * silently and grade the ratio wrongly.
     */
    private fun r(
        group: String, name: String, purpose: String, formula: String, numLabel: String,
        denLabel: String, num: (RatioIn) -> Double, den: (RatioIn) -> Double, scale: Double, unit: String,
        goodMin: Double, goodMax: Double, warnMin: Double, warnMax: Double, lowText: String, highText: String
    ) = RatioDef(group, name, purpose, formula, numLabel, denLabel, num, den, scale, unit,
        goodMin, goodMax, warnMin, warnMax, lowText, highText)

    // ===== حساب الفترة =====

    fun grade(def: RatioDef, v: Double): Int =
        when {
            // The good band is tested first, so a value on a bound shared by both bands grades 2.
            // For example, cost of sales at exactly 75% passes good 0..75 before the watch band
            // 75..90 is tried.
            v >= def.goodMin && v <= def.goodMax -> 2   // جيدة
            // Reached only when the good band failed. A current ratio of 1.2 misses good 1.5..3.0
            // but falls in watch 1.0..4.0, so it grades 1. A value of 0.8 misses both and grades
            // 0.
            v >= def.warnMin && v <= def.warnMax -> 1   // للمتابعة
            else -> 0                                   // تحتاج معالجة
        }

    /**
     * Null means evaluate found a near-zero denominator, so a dash is shown instead of a number.
     * Units are matched by their exact Arabic strings.
     */
    fun format(def: RatioDef, value: Double?): String = when {
        value == null -> "—"
        def.unit == "%" -> FinFormat.fixed(value, "0.0") + "%"
        def.unit == "يوم" -> FinFormat.fixed(value, "0") + " يوم"
        // Currency amounts go through FinFormat.amount without a suffix. Every unit not matched
        // above, which here is only "مرة", falls to the two-decimal branch with that suffix.
        def.unit == "ر.س" -> FinFormat.amount(value)
        else -> FinFormat.fixed(value, "0.00") + " مرة"
    }

    /**
     * Maps grade's 2, 1 and 0 to labels. Null, and any other integer, reads as no data being
     * available.
     */
    fun statusText(grade: Int?): String = when (grade) {
        2 -> "جيدة"
        1 -> "للمتابعة"
        0 -> "تحتاج معالجة"
        else -> "لا تتوفر بيانات"
    }

    /** قراءة مختصرة: أين تقع النسبة من النطاق الجيد، وماذا يعني. */
    fun reading(result: RatioResult): String {
        val def = result.def
        // A null value comes only from a near-zero denominator in evaluate. Growth ratios are null
        // when the prior-year figure is zero or absent, which is why they get their own message.
        val v = result.value
            ?: return if (def.group == "growth") "لا توجد أرقام للفترة المقابلة من السنة السابقة للمقارنة."
            else "لا يمكن حسابها: ${def.denLabel.ifEmpty { "المقام" }} صفر في هذه الفترة."
        // The grade is recomputed from the value rather than read from the result, so the same
        // bands drive both the text and the status.
        val g = grade(def, v)
        if (g == 2) return "ضمن النطاق الجيد."
        // Any value below goodMin uses lowText and anything else uses highText, because a value
        // inside the good band has already returned. Cost of sales at 80% is above goodMin 0, so
        // it takes highText.
        val meaning = if (v < def.goodMin) def.lowText else def.highText
        // Many definitions leave one side empty, for example gross margin has no highText. In that
        // case a generic sentence is chosen by whether the value is in the watch band.
        return meaning.ifEmpty {
            if (g == 1) "قريبة من النطاق الجيد؛ تابعها." else "خارج النطاق المقبول."
        }
    }

    /**
     * Builds the current and prior-year inputs and evaluates every definition on both. Only the
     * current input gets prior-year totals and position, so growth ratios can be computed for the
     * current period alone.
     */
    fun read(book: FinanceBook, rangeFrom: LocalDate?, to: LocalDate): FrData {
        // Remembers that no start was given. FrData records this so the range can be presented as
        // a trailing year.
        val trailing = rangeFrom == null
        // Without a start date the range is the year ending at to, inclusive. Stepping back one
        // year and forward one day yields 365 or 366 days depending on the calendar.
        val from = rangeFrom ?: to.minusYears(1).plusDays(1)
        val now = readPeriod(book, from, to)
        // The comparison range is the same window shifted back one year on both ends, so both
        // ranges cover matching seasons.
        val pFrom = from.minusYears(1)
        val pTo = to.minusYears(1)
        val prev = readPeriod(book, pFrom, pTo)
        // ChronoUnit.DAYS.between excludes its end date, so 1 is added to count both ends. A
        // one-day range gives 1, not 0.
        val days = (ChronoUnit.DAYS.between(from, to).toInt() + 1)
        // Arguments by position are current totals, closing position, opening position, inclusive
        // day count, and the prior year's totals and closing position.
        val cur = RatioIn(now.first, now.second, now.third, days, prev.first, prev.second)
        // The prior input gets null for its own prior-year data, so its growth ratios evaluate to
        // null. The absolute value of the missing figure is 0.
        val prevIn = RatioIn(prev.first, prev.second, prev.third,
            (ChronoUnit.DAYS.between(pFrom, pTo).toInt() + 1), null, null)
        val results = defs.map { d ->
            val (v, n, dn) = evaluate(d, cur)
            // The same definition is evaluated on the prior year. Only its value is kept for
            // comparison, and its numerator and denominator are dropped.
            val (pv, _, _) = evaluate(d, prevIn)
            RatioResult(d, v, n, dn, pv)
        }
        // The inputs are returned together with the results so that duPont can recompute its
        // factors from the same figures.
        return FrData(from, to, trailing, results, cur, prevIn)
    }

    /**
     * Reads three trees and returns period totals, the closing position at t, and the opening
     * position as of the day before f.
     */
    private fun readPeriod(book: FinanceBook, f: LocalDate, t: LocalDate)
            : Triple<FinTotals, FinPosition, FinPosition> {
        // The tree with no start date accumulates everything up to t. It feeds both the closing
        // position and the income grouping.
        val all = book.tree(null, t)
        // The tree limited to f..t, with the extra flag set, supplies the period figures passed
        // into totals.
        val per = book.tree(f, t, true)
        // Balances up to the day before f give the opening position. Ratios that compare start and
        // end, such as the change in cash, depend on this.
        val start = book.tree(null, f.minusDays(1))
        return Triple(FinanceFigures.totals(FinanceFigures.incomeGroups(all), per),
            FinanceFigures.position(all), FinanceFigures.position(start))
    }

    /**
     * Returns the scaled value, or null when the denominator is within 1e-9 of zero. The raw
     * numerator and denominator are returned in both cases.
     */
    private fun evaluate(def: RatioDef, input: RatioIn): Triple<Double?, Double, Double> {
        val n = def.num(input)
        val d = def.den(input)
        // The value is rounded to four decimals after scaling. For example, 150 / 100 at scale 1
        // gives 1.5, and 1 / 3 at scale 100 gives 33.3333.
        return if (kotlin.math.abs(d) < 1e-9) Triple(null, n, d)
        else Triple(kotlin.math.round(n / d * def.scale * 10000.0) / 10000.0, n, d)
    }

    /** نتيجة صحية: كل نسبة جيدة تساوي 2، للمتابعة 1، تحتاج معالجة 0، والنتيجة من 100. */
    fun score(d: FrData): Triple<Double, Int, IntArray> {
        // Results with a null grade are left out entirely, so ratios that could not be computed
        // neither raise nor lower the score.
        val graded = d.results.filter { it.grade != null }
        val g = graded.count { it.grade == 2 }
        val y = graded.count { it.grade == 1 }
        val r = graded.count { it.grade == 0 }
        // Each good ratio earns 2 points and each watch ratio earns 1, out of 2 per graded ratio.
        // With 20 good, 8 watch and 4 poor ratios, (40 + 8) / 64 × 100 = 75. With nothing graded
        // the score is 0.0 rather than a division by zero.
        val pct = if (graded.isEmpty()) 0.0 else (g * 2.0 + y) / (graded.size * 2.0) * 100.0
        return Triple(pct, graded.size, intArrayOf(g, y, r))
    }

    /** متوسط نتيجة صحية لمجموعة نسب. */
    fun groupScore(d: FrData, key: String): Double? {
        // Selects the ratios whose group key matches and that have a grade. An unknown key or an
        // all-ungraded group leaves this empty.
        val sub = d.results.filter { it.def.group == key && it.grade != null }
        if (sub.isEmpty()) return null
        // The not-null assertion holds because the filter above kept only graded results.
        val s = sub.sumOf { it.grade!!.toDouble() }
        // Uses the same scale as score, where full marks are 2 per ratio. Grades 2, 1 and 0 give 3
        // / 6 × 100 = 50.
        return s / (sub.size * 2.0) * 100.0
    }

    /** تحليل دوبونت: العائد على حقوق الملكية مفكوكًا إلى هامش الربح ودوران الأصول ومضاعف حقوق الملكية. */
    class DuPont(
        val margin: Double?,        // هامش صافي الربح (كسر)
        val turnover: Double?,      // معدل دوران الأصول × (سنوي)
        val multiplier: Double?,    // مضاعف حقوق الملكية ×
        val roe: Double?,           // العائد % (سنوي)
        val previousRoe: Double?,   // العائد في السنة السابقة %
        val reading: String
    )

    /**
     * Margin is kept as a fraction, not a percentage. Each factor is null when its divisor is near
     * zero.
     */
    fun duPont(d: FrData): DuPont {
        val c = d.current
        val margin = safeDivide(c.t.net, c.t.revenue)
        /**
         * Turnover multiplies revenue by the input's ann before dividing by average assets, in the
         * same way as the asset turnover definition.
         */
        val turnover = safeDivide(c.t.revenue * c.ann, c.avg { it.assets })
        /**
         * The multiplier uses average assets over average equity. The equity multiplier ratio in
         * defs uses closing values instead, so the two figures can differ.
         */
        val multiplier = safeDivide(c.avg { it.assets }, c.avg { it.equity })
        /**
         * In the product, revenue and average assets cancel, leaving net × ann ÷ average equity ×
         * 100, the same result as the ROE definition. For example, 0.1 × 1.5 × 2 × 100 = 30%.
         */
        val roe = if (margin != null && turnover != null && multiplier != null)
            margin * turnover * multiplier * 100.0 else null
        val p = d.previous
        /**
         * The prior-year figure is computed directly rather than as a product, so it exists
         * whenever prior average equity is non-zero, even if prior revenue or assets are zero.
         */
        val prev = safeDivide(p.t.net * p.ann, p.avg { it.equity })?.let { it * 100.0 }
        val read = when {
            roe == null -> "لا تكفي البيانات لتحليل العائد: يلزم وجود إيرادات وأصول وحقوق ملكية في الفترة."
            else -> {
                val weak = mutableListOf<String>()
                // The not-null assertions here rely on roe being non-null only when all three
                // factors are. Margin is compared as a fraction, so 0.08 means 8%, matching the
                // net margin good floor.
                if (margin!! < 0.08) weak += "هامش الربح"
                if (turnover!! < 1.0) weak += "دوران الأصول"
                // A multiplier above 2.5 is flagged as heavy reliance on debt. This threshold is
                // separate from the equity multiplier bands in defs.
                if (multiplier!! > 2.5) weak += "الاعتماد الكبير على الديون"
                if (weak.isEmpty())
                    "العائد مدعوم بهامش ربح جيد واستغلال جيد للأصول دون رافعة مالية مفرطة."
                else "ما يحدّ من العائد أو يرفع مخاطره: ${weak.joinToString("، ")}. " +
                    "تحسين الهامش أو زيادة المبيعات على الأصول نفسها يرفع العائد دون زيادة المخاطر."
            }
        }
        return DuPont(margin, turnover, multiplier, roe, prev, read)
    }

    /**
     * Uses the same 1e-9 tolerance as evaluate, so duPont and the ratio list treat the same
     * denominators as zero.
     */
    private fun safeDivide(a: Double, b: Double) = if (kotlin.math.abs(b) < 1e-9) null else a / b
}
