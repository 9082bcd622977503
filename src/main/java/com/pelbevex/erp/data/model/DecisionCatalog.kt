/*
 * Lists fifteen decision-analysis methods. Each method has a key, an Arabic title, a description,
 * a group, and a reference to a private function that builds its sample case. Every seed function
 * returns a DecisionCase tagged with the same key as its method. That case carries named
 * DecisionGrid tables, a map of numeric parameters, or both. Queue and Simulation pass null for
 * the tables and supply only parameters. Callers find a method by key through of, then invoke its
 * seed reference to get a freshly built sample.
 */
package com.pelbevex.erp.data.model

/** كتالوج الطرق + بذرة جاهزة لكل طريقة. */
object DecisionCatalog {

    /**
     * Stores function references rather than results, so no seed runs while the object
     * initialises. This matters because alts and market are declared below and would still be
     * unset if matrixCase ran here. Each call of a reference builds new grids and maps.
     */
    val methods: List<DecisionMethod> = listOf(
        DecisionMethod("Matrix", "مصفوفة القرار وعدم التأكد",
            "المتفائل والمتشائم وهورويز والندم ولابلاس، والقيمة المتوقعة وقيمة المعلومات الكاملة والمنفعة.",
            "نظرية القرار", this::matrixCase),
        DecisionMethod("Bayes", "التحديث البايزي وقيمة الدراسة",
            "تحديث الاحتمالات بنتيجة دراسة أو مؤشر، وهل تستحق الدراسة ثمنها (EVSI).",
            "نظرية القرار", this::bayesCase),
        DecisionMethod("Tree", "شجرة القرار",
            "قرارات متتالية وأحداث احتمالية، بالتراجع من النهاية إلى أفضل مسار وملف المخاطرة.",
            "نظرية القرار", this::treeCase),
        DecisionMethod("Ahp", "أوزان المعايير (AHP)",
            "مقارنات ثنائية بمقياس ساعاتي، الأوزان، ونسبة الاتساق مع اقتراح التصحيح.",
            "متعدد المعايير", this::ahpCase),
        DecisionMethod("Topsis", "ترتيب البدائل (TOPSIS)",
            "القرب من الحل المثالي، حدود باريتو، وحساسية الترتيب للأوزان؛ ويقرأ مورديك.",
            "متعدد المعايير", this::topsisCase),
        DecisionMethod("Lp", "البرمجة الخطية والأسعار الظلية",
            "أفضل استخدام للموارد المحدودة، قيمة كل وحدة مورد إضافية، والأعداد الصحيحة.",
            "البرمجة الرياضية", this::lpCase),
        DecisionMethod("Transport", "النقل والتوزيع",
            "أقل تكلفة لشحن البضاعة من المستودعات إلى الفروع، والعجز أو الفائض إن وُجد.",
            "البرمجة الرياضية", this::transportCase),
        DecisionMethod("Assign", "التخصيص (الطريقة المجرية)",
            "توزيع المهام على الموظفين أو الآلات بأقل تكلفة أو أعلى عائد.",
            "البرمجة الرياضية", this::assignCase),
        DecisionMethod("Games", "نظرية الألعاب والمنافسة",
            "نقطة السرج، الاستراتيجية المختلطة وقيمة اللعبة، وتوازن ناش.",
            "نظرية القرار", this::gamesCase),
        DecisionMethod("Project", "المسار الحرج (CPM / PERT)",
            "الأنشطة الحرجة والفائض، ومدة المشروع، واحتمال الإنجاز قبل موعد.",
            "المشاريع والعمليات", this::projectCase),
        DecisionMethod("Queue", "صفوف الانتظار",
            "زمن الانتظار وطول الصف واحتمال الانتظار، وأقل عدد كاشيرات/موظفين تكلفةً.",
            "المشاريع والعمليات", this::queueCase),
        DecisionMethod("Simulation", "محاكاة مونت كارلو",
            "آلاف السيناريوهات للطلب والسعر والتكلفة: توزيع الربح، احتمال الخسارة، VaR، وأفضل كمية.",
            "المخاطر والتنبؤ", this::simulationCase),
        DecisionMethod("Forecast", "التنبؤ بالطلب والمبيعات",
            "ست طرق تُقارن بأخطائها ويُختار الأدق، مع مدى الثقة؛ ويقرأ مبيعاتك.",
            "المخاطر والتنبؤ", this::forecastCase),
        DecisionMethod("Markov", "سلاسل ماركوف",
            "انتقال الحالات عبر الزمن: أعمار الذمم وما سيُحصّل وما سيُعدم، والحالة المستقرة.",
            "المخاطر والتنبؤ", this::markovCase),
        DecisionMethod("Inventory", "المخزون وخصومات الكمية",
            "الكمية الاقتصادية مع شرائح الأسعار، مخزون الأمان ونقطة إعادة الطلب.",
            "المشاريع والعمليات", this::inventoryCase),
    )

    /**
     * Linear search over the list that returns null for an unknown key. All keys in the list are
     * distinct, so the first match is the only one.
     */
    fun of(key: String): DecisionMethod? = methods.firstOrNull { it.key == key }

    // ───── البذور ───────────────────────────────────────────────────

    private val alts = listOf("توسع كبير", "توسع محدود", "الإبقاء")
    /**
     * Used only by matrixCase. The rule noted on methods guarantees both lists exist before that
     * seed can be called.
     */
    private val market = listOf("سوق قوي", "سوق متوسط", "سوق ضعيف")

    /**
     * The payoff grid gets nine values for three alternatives by three market states, and the
     * probabilities 0.3, 0.5 and 0.2 add to 1.
     */
    private fun matrixCase() = DecisionCase("Matrix", mapOf(
        "payoff" to DecisionGrid.of(alts, market,
            200, 100, -120, 90, 50, -20, 40, 30, -10),
        "prob" to DecisionGrid.line(market, 0.3, 0.5, 0.2),
    ), mapOf("alpha" to 0.6, "useProb" to 1.0, "attitude" to 0.0,
        "cost" to 0.0, "tolerance" to 0.0))

    private fun bayesCase() = run {
        val actions = listOf("إطلاق المنتج", "إطلاق تجريبي", "عدم الإطلاق")
        val states = listOf("نجاح", "فشل")
        // The prior splits 0.5 and 0.5. In the likelihood grid each state's column adds to 1:
        // success is 0.78 + 0.22 and failure is 0.27 + 0.73.
        DecisionCase("Bayes", mapOf(
            "payoff" to DecisionGrid.of(actions, states,
                200, -180, 100, -20, 0, 0),
            "prior" to DecisionGrid.line(states, 0.5, 0.5),
            "lik" to DecisionGrid.of(listOf("دراسة إيجابية", "دراسة سلبية"), states,
                0.78, 0.27, 0.22, 0.73),
        ), mapOf("cost" to 10.0))
    }

    /**
     * Each row points to its parent by row index, with -1 marking the root. Rows 1, 4 and 7 hang
     * from the root. The two rows under row 1 and the two under row 4 carry p 0.6 and 0.4, so each
     * pair sums to 1.
     */
    private fun treeCase() = DecisionCase("Tree", mapOf(
        "nodes" to DecisionGrid.of(
            listOf("قرار المصنع", "مصنع كبير", "طلب مرتفع", "طلب منخفض",
                "مصنع صغير", "طلب مرتفع", "طلب منخفض", "عدم البناء"),
            listOf("parent", "kind", "p", "cash"),
            -1, 0, 0, 0,
            0, 1, 0, -100,
            1, 2, 0.6, 300,
            1, 2, 0.4, 20,
            0, 1, 0, -40,
            4, 2, 0.6, 150,
            4, 2, 0.4, 80,
            0, 2, 0, 0,
        ),
    ))

    private fun ahpCase() = run {
        val crit = listOf("التكلفة", "سرعة التوريد", "الجودة")
        // The pairwise grid is reciprocal with ones on the diagonal. Entry (1,2) is 2 and (2,1) is
        // 0.5, (1,3) is 1/3 and (3,1) is 3, and (2,3) is 0.2 and (3,2) is 5.
        DecisionCase("Ahp", mapOf(
            "pair" to DecisionGrid.of(crit, crit, 1, 2, 1.0 / 3, 0.5, 1, 0.2, 3, 5, 1),
        ))
    }

    private fun topsisCase() = run {
        val crit = listOf("التكلفة", "زمن التوريد", "الجودة")
        // The weights 0.230 + 0.122 + 0.648 sum to 1.0. The dir grid gives cost and lead time the
        // value 0 and quality the value 1.
        DecisionCase("Topsis", mapOf(
            "x" to DecisionGrid.of(listOf("المورد A", "المورد B", "المورد C"), crit,
                120, 6, 90, 100, 10, 82, 140, 4, 95),
            "w" to DecisionGrid.line(crit, 0.230, 0.122, 0.648),
            "dir" to DecisionGrid.line(crit, 0, 0, 1),
        ))
    }

    private fun lpCase() = run {
        val vars = listOf("طاولات", "كراسي")
        // Each constraint row holds one coefficient per variable followed by rel and rhs, which is
        // why the columns are vars plus those two names. The rhs values are 4, 12 and 18, and rel
        // is 0 in every row.
        DecisionCase("Lp", mapOf(
            "obj" to DecisionGrid.line(vars, 3, 5),
            "cons" to DecisionGrid.of(
                listOf("ساعات النجارة", "ساعات الدهان", "ساعات التجميع"),
                vars + listOf("rel", "rhs"),
                1, 0, 0, 4,
                0, 2, 0, 12,
                3, 2, 0, 18,
            ),
        ), mapOf("maximize" to 1.0, "integer" to 0.0))
    }

    private fun transportCase() = run {
        val s = listOf("مستودع صنعاء", "مستودع عدن", "مستودع تعز")
        val d = listOf("فرع 1", "فرع 2", "فرع 3", "فرع 4")
        // Supply 20 + 30 + 25 and demand 10 + 25 + 20 + 20 both total 75, so this seed is
        // balanced.
        DecisionCase("Transport", mapOf(
            "cost" to DecisionGrid.of(s, d,
                8, 6, 10, 9,
                9, 12, 13, 7,
                14, 9, 16, 5),
            "supply" to DecisionGrid.line(s, 20, 30, 25),
            "demand" to DecisionGrid.line(d, 10, 25, 20, 20),
        ))
    }

    private fun assignCase() = run {
        val workers = listOf("أحمد", "سارة", "علي", "منى")
        val tasks = listOf("مهمة 1", "مهمة 2", "مهمة 3", "مهمة 4")
        // A square 4×4 grid with one row per worker and one column per task. Sixteen values fill
        // it.
        DecisionCase("Assign", mapOf(
            "m" to DecisionGrid.of(workers, tasks,
                9, 2, 7, 8,
                6, 4, 3, 7,
                5, 8, 1, 8,
                7, 6, 9, 4),
        ), mapOf("maximize" to 0.0))
    }

    private fun gamesCase() = run {
        val rows = listOf("تخفيض السعر", "حملة إعلانية")
        val cols = listOf("المنافس يخفض", "المنافس يعلن")
        // Grid b is the negation of a entry by entry (3 and -3, -1 and 1, -2 and 2, 4 and -4),
        // which agrees with zeroSum being set to 1.0.
        DecisionCase("Games", mapOf(
            "a" to DecisionGrid.of(rows, cols, 3, -1, -2, 4),
            "b" to DecisionGrid.of(rows, cols, -3, 1, 2, -4),
        ), mapOf("zeroSum" to 1.0))
    }

    /**
     * Built with the plain constructor and string cells because ids and predecessor lists are not
     * numbers. The pred column holds comma-separated ids such as B,C and is empty for activities
     * with none. In every row a ≤ m ≤ b holds.
     */
    private fun projectCase() = DecisionCase("Project", mapOf(
        "acts" to DecisionGrid(
            listOf("التصميم", "التوريد", "التأسيس", "الهيكل", "التشطيب", "التمديدات", "التسليم"),
            listOf("id", "pred", "a", "m", "b"),
            listOf(
                listOf("A", "", "2", "4", "6"),
                listOf("B", "", "3", "5", "9"),
                listOf("C", "A", "4", "5", "7"),
                listOf("D", "A", "4", "6", "10"),
                listOf("E", "B,C", "4", "5", "7"),
                listOf("F", "D", "3", "4", "8"),
                listOf("G", "E", "3", "5", "8"),
            ),
        ),
    ), mapOf("deadline" to 21.0))

    /**
     * No grids are passed. Three servers at a rate of 12 give 36, which is above the arrival value
     * of 30.
     */
    private fun queueCase() = DecisionCase("Queue", emptyMap(), mapOf(
        "lambda" to 30.0, "mu" to 12.0, "servers" to 3.0,
        "serverCost" to 15.0, "waitCost" to 25.0,
    ))

    /**
     * Demand, price and cost each get a numeric kind code followed by three parameters (d1 to d3,
     * p1 to p3, c1 to c3). The runs value asks for 10000 iterations.
     */
    private fun simulationCase() = DecisionCase("Simulation", emptyMap(), mapOf(
        "dKind" to 3.0, "d1" to 100.0, "d2" to 20.0, "d3" to 0.0,
        "pKind" to 0.0, "p1" to 10.0, "p2" to 0.0, "p3" to 0.0,
        "cKind" to 2.0, "c1" to 5.5, "c2" to 6.0, "c3" to 7.0,
        "fixed" to 50.0, "salvage" to 2.0, "q" to 100.0, "runs" to 10000.0,
    ))

    /**
     * Labels are generated as شهر 1 through شهر 18 to match the eighteen values, so the series
     * covers more than one 12-period season.
     */
    private fun forecastCase() = DecisionCase("Forecast", mapOf(
        "series" to DecisionGrid.line(
            (1..18).map { "شهر $it" },
            120, 132, 128, 140, 151, 149, 160, 171, 168,
            180, 186, 192, 190, 204, 210, 214, 225, 231),
    ), mapOf("horizon" to 6.0, "season" to 12.0))

    private fun markovCase() = run {
        val st = listOf("جاري", "31-60 يوم", "61-90 يوم", "أكثر من 90", "محصّل", "معدوم")
        // Each row of the transition grid sums to 1; for example, the first row is 0.05 + 0.25 +
        // 0.68 + 0.02. The last two rows map collected and written-off onto themselves with 1, so
        // those states are never left. The starting balances total 83000.
        DecisionCase("Markov", mapOf(
            "p" to DecisionGrid.of(st, st,
                0.05, 0.25, 0, 0, 0.68, 0.02,
                0, 0.05, 0.30, 0, 0.60, 0.05,
                0, 0, 0.05, 0.35, 0.50, 0.10,
                0, 0, 0, 0.40, 0.35, 0.25,
                0, 0, 0, 0, 1, 0,
                0, 0, 0, 0, 0, 1,
            ),
            "start" to DecisionGrid.line(st, 50000, 20000, 8000, 5000, 0, 0),
        ), mapOf("steps" to 3.0))
    }

    /**
     * Break rows rise in minimum quantity (0, 1000, 2000) while the unit price falls (5, 4.80,
     * 4.75).
     */
    private fun inventoryCase() = DecisionCase("Inventory", mapOf(
        "breaks" to DecisionGrid.of(listOf("شريحة 1", "شريحة 2", "شريحة 3"),
            listOf("min", "price"),
            0, 5,
            1000, 4.80,
            2000, 4.75),
    ), mapOf(
        "demand" to 5000.0, "orderCost" to 49.0, "holding" to 0.20,
        "lead" to 7.0, "sd" to 3.0, "service" to 0.95,
    ))
}
