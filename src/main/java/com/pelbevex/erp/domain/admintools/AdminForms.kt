/*
 * Builds the input form for each admin-tool topic as a list of AdminFormItem values, derived from
 * a map of stored text inputs keyed by field name. Each topic branch of form parses its stored
 * strings into cell lists through AdmText and sizes them from what was saved, with topic-specific
 * minimums and defaults. It then attaches Counter, Table, Choice and Switch items whose callbacks
 * return maps from input keys to newly serialized text rather than changing anything themselves.
 * Both the linear and production-lab topics build their objective and constraint tables through
 * linearEditor. forecastLabels and periodName supply the row and column labels.
 */
package com.pelbevex.erp.domain.admintools

/**
 * Per-topic input forms of the admin tools: the fields, tables and buttons of each topic, built
 * from the stored text inputs.
 */
object AdminForms {

    /** Uncertain inputs of the multi-variable profit simulation. */
    val riskInputs = listOf(
        "سعر بيع الوحدة",
        "التكلفة المتغيرة للوحدة",
        "الكمية المبيعة",
        "التكاليف الثابتة",
    )

    /**
     * Seven day names starting from Saturday. periodName uses them only when there are exactly
     * seven periods, so valid indexes are 0 to 6.
     */
    private val weekDays = listOf("السبت", "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة")

    /**
     * With count 7, index 0 gives the first weekday name and index 6 the last. With any other
     * count, index 2 gives the generic label numbered 3. The index is used as is for the weekday
     * lookup, so it must be below 7 in that case.
     */
    fun periodName(index: Int, count: Int): String =
        if (count == 7) weekDays[index] else "الفترة ${index + 1}"

    /** Seasonality choices; -1 stands for the automatic choice. */
    val seasonChoices = listOf("تلقائي" to -1, "بلا موسمية" to 0, "4 (فصول السنة)" to 4, "7 (أيام الأسبوع)" to 7, "12 (أشهر السنة)" to 12)

    val horizons = listOf(1, 3, 6, 12)

    /**
     * Labels for an n-period series — the saved forecast's month labels when their count matches,
     * otherwise generic period names.
     */
    fun forecastLabels(count: Int, options: AdminOptions): List<String> =
        List(count) { i ->
            if (options.forecastMonths.size == count) options.forecastMonths[i] else "الفترة ${i + 1}"
        }

    /** The items of one topic given the current inputs and options. */
    fun form(key: String, i: Map<String, String>, options: AdminOptions): List<AdminFormItem> {
        // Each branch returns the complete item list for one topic, and an unknown key gives an
        // empty list. The lambdas inside capture the lists built during this call, such as the
        // rows used by addRow and the sizes passed to Counter. Their results therefore reflect the
        // inputs as they stood when form was called.
        return when (key) {
            "inventory" -> listOf(
                AdminFormItem.Fields(listOf(
                    AdminFormItem.Field("الطلب السنوي (وحدة)", "annualDemand"),
                    AdminFormItem.Field("تكلفة إصدار أمر شراء", "orderCost"),
                    AdminFormItem.Field("تكلفة تخزين الوحدة سنويًا", "holding"),
                    AdminFormItem.Field("أيام العمل في السنة", "days"),
                    AdminFormItem.Field("مدة التوريد (يوم)", "lead"),
                    AdminFormItem.Field("مخزون الأمان (وحدة)", "safety"),
                )),
                AdminFormItem.Note("يفترض النموذج طلبًا ثابتًا ومدة توريد معلومة، دون خصومات كمية أو عجز مخطط."),
                AdminFormItem.Calculate(listOf("احسب الكمية الاقتصادية" to "")),
            )

            "simulation" -> {
                // Any simMode value other than "profit", including a missing one, selects the
                // single-variable layout.
                val profit = i["simMode"] == "profit"
                buildList {
                    // Choice index 1 maps to "profit" and every other index maps to "single". The
                    // selected index is derived back from the same flag, so the two directions
                    // stay consistent.
                    add(AdminFormItem.Choice("النموذج", listOf(
                        "متغير واحد",
                        "ربح بعدة متغيرات غير مؤكدة",
                    ), if (profit) 1 else 0) { mapOf("simMode" to if (it == 1) "profit" else "single") })
                    if (profit) {
                        // Each stored row is fitted to three cells: minimum, most likely and
                        // maximum.
                        val rows = AdmText.rowsOf(i["riskTable"])
                            .map { AdmText.fit(it, 3) }
                            .toMutableList()
                        // Missing rows are padded with zero triples until every entry of
                        // riskInputs has a row. take then drops any extra stored rows, so the
                        // table always shows exactly four rows, labelled by position from
                        // riskInputs.
                        while (rows.size < riskInputs.size) rows.add(listOf("0", "0", "0"))
                        add(AdminFormItem.Table(
                            title = "المدخلات غير المؤكدة",
                            columns = listOf(
                                AdmColumn("أدنى قيمة"),
                                AdmColumn("الأكثر احتمالًا"),
                                AdmColumn("أعلى قيمة"),
                            ),
                            rows = rows.take(riskInputs.size),
                            label = { riskInputs[it] },
                            setRows = { mapOf("riskTable" to AdmText.joinRows(it)) },
                            note = "الربح = (السعر − التكلفة المتغيرة) × الكمية − التكاليف الثابتة؛ لكل مدخل نطاقه، ويُسحب كل منها مستقلًا في كل تجربة.",
                        ))
                    } else {
                        // The single-variable mode uses three plain fields instead of a table,
                        // stored under their own simMin, simLikely and simMax keys.
                        add(AdminFormItem.Fields(listOf(
                            AdminFormItem.Field("أسوأ قيمة", "simMin"),
                            AdminFormItem.Field("القيمة الأكثر احتمالًا", "simLikely"),
                            AdminFormItem.Field("أفضل قيمة", "simMax"),
                        )))
                        add(AdminFormItem.Note("توزيع مثلثي لربح أو تكلفة غير مؤكدة: أدنى قيمة، والأكثر احتمالًا، وأعلى قيمة."))
                    }
                    // These two fields are shared by both modes. Only the hint text for the trial
                    // count changes with the mode: up to 200000 trials in profit mode and up to
                    // 50000 otherwise.
                    add(AdminFormItem.Fields(listOf(
                        AdminFormItem.Field("عدد التجارب", "simCount", if (profit) "من 100 إلى 200000" else "من 100 إلى 50000"),
                        AdminFormItem.Field("بذرة التكرار", "simSeed", "البذرة نفسها تعيد النتائج نفسها"),
                    )))
                    // The empty string is the action tag of the only button, while
                    // enterprise-production passes a non-empty tag for its second button.
                    add(AdminFormItem.Calculate(listOf("شغّل المحاكاة" to "")))
                }
            }

            "linear" -> listOf(
                AdminFormItem.Choice("الهدف", listOf(
                    "تعظيم (ربح، عائد)",
                    "تقليل (تكلفة، زمن)",
                ), if (AdmText.flag(i["maximize"])) 0 else 1) {
                    // In this topic, index 0 means maximize. This is the opposite order from the
                    // assignment topic, where index 1 maximizes.
                    mapOf("maximize" to AdmText.flagText(it == 0))
                },
            ) + linearEditor(i, "س", "معاملات دالة الهدف") + listOf(
                AdminFormItem.StepsSwitch("عرض خطوات السمبلكس"),
                AdminFormItem.Calculate(listOf("احسب الحل" to "")),
            )

            "projects" -> {
                // Each task row is fitted to five cells: code, predecessors, then optimistic, most
                // likely and pessimistic durations. With nothing saved, a single task with no
                // predecessor ("-") and all durations 1 is shown.
                val rows = AdmText.rowsOf(i["tasks"]).map { AdmText.fit(it, 5) }
                    .ifEmpty { listOf(listOf("A", "-", "1", "1", "1")) }
                // The activity table has no minRows. Its cap of 150 rows is larger than the 26
                // distinct letters addRow can generate.
                listOf(
                    AdminFormItem.Table(
                        title = "الأنشطة",
                        columns = listOf(
                            AdmColumn("رمز النشاط", CellKind.Text),
                            AdmColumn("يسبقه", CellKind.Text),
                            AdmColumn("المدة المتفائلة"),
                            AdmColumn("المدة المرجحة"),
                            AdmColumn("المدة المتشائمة"),
                        ),
                        rows = rows,
                        label = { "${it + 1}" },
                        setRows = { mapOf("tasks" to AdmText.joinRows(it)) },
                        addRow = { listOf(('A' + minOf(rows.size, 25)).toString(), "-", "1", "1", "1") },
                        addLabel = "إضافة نشاط",
                        maxRows = 150,
                        note = "«يسبقه»: رموز الأنشطة التي يجب أن تنتهي قبله مفصولة بـ + (مثل B+C)، أو - إن لم يسبقه نشاط.",
                    ),
                    AdminFormItem.Calculate(listOf("احسب المسار الحرج" to "")),
                )
            }

            "shifts" -> {
                // The staffing need is a single row of cells whose length sets the number of
                // periods. An empty or missing value is fitted to one cell, so width is at least
                // 1.
                val need = AdmText.vectorCells(i["shiftNeed"])
                    .let { AdmText.fit(it, maxOf(1, it.size)) }
                val width = need.size
                // Each shift pattern row holds its name and cost followed by one check cell per
                // period, giving width + 2 cells. With nothing saved, one pattern is offered that
                // covers every period.
                val shifts = AdmText.rowsOf(i["shiftRows"])
                    .map { AdmText.fit(it, width + 2) }
                    .ifEmpty { listOf(listOf("وردية 1", "0") + List(width) { "1" }) }
                // The counter is limited to 1 to 22 periods. Changing it refits the need row and
                // the check cells of every pattern to the new count, while the first two cells
                // (name and cost) are kept.
                listOf(
                    AdminFormItem.Counter("عدد الفترات", width, 1, 22) { count ->
                        mapOf(
                            "shiftNeed" to AdmText.joinVector(AdmText.fit(need, count)),
                            "shiftRows" to AdmText.joinRows(shifts.map { it.take(2) + AdmText.fit(it.drop(2), count) }),
                        )
                    },
                    AdminFormItem.Table(
                        title = "الاحتياج من الموظفين",
                        columns = List(width) { AdmColumn(periodName(it, width)) },
                        rows = listOf(need),
                        label = { "العدد المطلوب" },
                        setRows = { mapOf("shiftNeed" to AdmText.joinVector(it[0])) },
                        note = "أقل عدد من الموظفين يلزم في كل يوم أو فترة.",
                    ),
                    AdminFormItem.Table(
                        title = "أنماط الورديات",
                        columns = listOf(AdmColumn("الوردية", CellKind.Text), AdmColumn("تكلفة الموظف فيها"))
                            + List(width) { AdmColumn(periodName(it, width), CellKind.Check) },
                        rows = shifts,
                        label = { "${it + 1}" },
                        setRows = { mapOf("shiftRows" to AdmText.joinRows(it)) },
                        addRow = { listOf("وردية ${shifts.size + 1}", "0") + List(width) { "0" } },
                        addLabel = "إضافة نمط",
                        maxRows = 8,
                        note = "كل نمط: الأيام التي يعمل فيها الموظف المعيَّن عليه وتكلفته للفترة كلها. حتى 8 أنماط.",
                    ),
                    AdminFormItem.Calculate(listOf("احسب أقل تكلفة تغطي الاحتياج" to "")),
                )
            }

            "finance" -> {
                // The flows must have at least two cells: the investment plus one period. Longer
                // saved series are kept at their full length.
                val flows = AdmText.vectorCells(i["flows"])
                    .let { if (it.size < 2) AdmText.fit(it, 2) else it }
                // The counter shows the number of periods after the investment, which is
                // flows.size − 1. With 5 flows it shows 4, and setting it to 6 refits the series
                // to 7 cells.
                listOf(
                    AdminFormItem.Fields(listOf(AdminFormItem.Field("معدل الخصم", "rate", "عشري: 0.1 تعني 10%"))),
                    AdminFormItem.Counter("عدد الفترات بعد الاستثمار", flows.size - 1, 1, 99) {
                        mapOf("flows" to AdmText.joinVector(AdmText.fit(flows, it + 1)))
                    },
                    AdminFormItem.Table(
                        title = "التدفقات النقدية",
                        columns = List(flows.size) { AdmColumn(if (it == 0) "الفترة 0 (الاستثمار)" else "الفترة $it") },
                        rows = listOf(flows),
                        label = { "صافي التدفق" },
                        setRows = { mapOf("flows" to AdmText.joinVector(it[0])) },
                        note = "اكتب الاستثمار الأولي بالسالب، ثم صافي التدفق النقدي لكل فترة.",
                    ),
                    AdminFormItem.Calculate(listOf("احسب صافي القيمة الحالية" to "")),
                )
            }

            "decision-tree" -> {
                // Probabilities form a single row. Their count, at least 1, sets the number of
                // states and the width of the payoff table.
                val probs = AdmText.vectorCells(i["probabilities"])
                    .let { AdmText.fit(it, maxOf(1, it.size)) }
                val width = maxOf(1, probs.size)
                // Each alternative row has its name followed by one payoff per state, giving width
                // + 1 cells.
                val paths = AdmText.rowsOf(i["decisionRows"])
                    .map { AdmText.fit(it, width + 1) }
                    .toMutableList()
                // Alternatives are padded to at least two with numbered names and zero payoffs,
                // which matches minRows = 2 on the payoff table.
                while (paths.size < 2) paths.add(listOf("بديل ${paths.size + 1}") + List(width) { "0" })
                // Changing the state count refits the probabilities and each alternative's payoffs
                // to the new count. Each alternative keeps its name from cell 0.
                listOf(
                    AdminFormItem.Counter("عدد الحالات المحتملة", width, 1, 12) { count ->
                        mapOf(
                            "probabilities" to AdmText.joinVector(AdmText.fit(probs, count)),
                            "decisionRows" to AdmText.joinRows(paths.map { listOf(it[0]) + AdmText.fit(it.drop(1), count) }),
                        )
                    },
                    AdminFormItem.Table(
                        title = "احتمال كل حالة",
                        columns = List(width) { AdmColumn("الحالة ${it + 1}") },
                        rows = listOf(probs),
                        label = { "الاحتمال" },
                        setRows = { mapOf("probabilities" to AdmText.joinVector(it[0])) },
                        note = "مثل: طلب مرتفع، متوسط، منخفض. مجموع الاحتمالات = 1.",
                    ),
                    AdminFormItem.Table(
                        title = "عائد كل بديل في كل حالة",
                        columns = listOf(AdmColumn("البديل", CellKind.Text)) + List(width) { AdmColumn("الحالة ${it + 1}") },
                        rows = paths,
                        label = { "${it + 1}" },
                        setRows = { mapOf("decisionRows" to AdmText.joinRows(it)) },
                        addRow = { listOf("بديل ${paths.size + 1}") + List(width) { "0" } },
                        addLabel = "إضافة بديل",
                        minRows = 2,
                        maxRows = 20,
                    ),
                    AdminFormItem.Calculate(listOf("حلّل القرار" to "")),
                )
            }

            "pricing" -> {
                // Each observation row holds a price and a quantity. Rows are padded with zero
                // pairs up to three, which matches minRows = 3.
                val rows = AdmText.rowsOf(i["priceRows"]).map { AdmText.fit(it, 2) }.toMutableList()
                while (rows.size < 3) rows.add(listOf("0", "0"))
                listOf(
                    AdminFormItem.Fields(listOf(AdminFormItem.Field("التكلفة المتغيرة للوحدة", "priceCost"))),
                    AdminFormItem.Table(
                        title = "الأسعار والكميات المباعة بها",
                        columns = listOf(AdmColumn("السعر"), AdmColumn("الكمية المباعة")),
                        rows = rows,
                        label = { "${it + 1}" },
                        setRows = { mapOf("priceRows" to AdmText.joinRows(it)) },
                        addRow = { listOf("0", "0") },
                        addLabel = "إضافة مشاهدة",
                        minRows = 3,
                        maxRows = 200,
                        note = "سعر بيع جُرّب في فترة، والكمية التي بيعت به في فترة مماثلة الطول.",
                    ),
                    AdminFormItem.Calculate(listOf("احسب السعر الأمثل" to "")),
                )
            }

            "ahp" -> {
                // The AHP input is a square pairwise matrix stored as rows.
                val saved = AdmText.rowsOf(i["ahp"])
                // The matrix size comes from the number of saved rows, not their lengths, and is
                // clamped to 2 to 10. With nothing saved, it is 2.
                val size = saved.size.coerceIn(2, 10)
                // Diagonal cells are always "1". Off-diagonal cells take the saved value when that
                // row and column exist and default to "1" otherwise, so short saved rows are
                // filled out.
                val matrix = List(size) { row ->
                    List(size) { col ->
                        if (row == col) "1" else saved.getOrNull(row)?.getOrNull(col) ?: "1"
                    }
                }
                // The counter rebuilds the matrix at the new size. Cells inside the old size keep
                // their values, while new rows, new columns and the diagonal become "1". Growing
                // from 3 to 4, for example, fills row 3 and column 3 with "1".
                listOf(
                    AdminFormItem.Counter("عدد المعايير", size, 2, 10) { count ->
                        val resized = List(count) { row ->
                            List(count) { col ->
                                if (row == col || row >= size || col >= size) "1" else matrix[row][col]
                            }
                        }
                        mapOf("ahp" to AdmText.joinRows(resized))
                    },
                    AdminFormItem.Ahp(matrix),
                    AdminFormItem.Calculate(listOf("احسب الأوزان" to "")),
                )
            }

            "lab" -> linearEditor(i, "المنتج", "ربح الوحدة لكل منتج") + listOf(
                AdminFormItem.Switch("كميات الإنتاج", "integers", "وحدات صحيحة", "كميات مستمرة"),
                AdminFormItem.Calculate(listOf("احسب خطة الإنتاج المثلى" to "")),
                AdminFormItem.Note("احفظ الخطة سيناريو من أسفل الصفحة، ثم حدّد من 2 إلى 5 خطط محفوظة لمقارنتها."),
            )

            "transport" -> {
                // Supply, demand and cost rows are stored under separate keys but edited together,
                // with supply shown as the last column of the cost table.
                val capacity = AdmText.vectorCells(i["supply"])
                val demand = AdmText.vectorCells(i["demand"])
                val saved = AdmText.rowsOf(i["costs"])
                // The number of destinations is the largest of 1, the demand count and the longest
                // cost row. For example, 2 demand cells and a cost row of 4 cells give 4
                // destinations.
                val destinations = maxOf(1, demand.size, saved.maxOfOrNull { it.size } ?: 0)
                // The number of sources is the largest of 1, the supply count and the number of
                // cost rows, so supply can have more entries than there are cost rows, or fewer.
                val sources = maxOf(1, capacity.size, saved.size)
                // The destination counter rewrites only demand and costs, resizing every source's
                // cost row. Supply is untouched because its length follows the number of sources,
                // not destinations.
                listOf(
                    AdminFormItem.Counter("عدد الوجهات", destinations, 1, 15) { count ->
                        mapOf(
                            "demand" to AdmText.joinVector(AdmText.fit(demand, count)),
                            "costs" to AdmText.joinRows(List(sources) { fit -> AdmText.fit(saved.getOrNull(fit).orEmpty(), count) }),
                        )
                    },
                    AdminFormItem.Table(
                        title = "تكلفة شحن الوحدة والعرض",
                        columns = List(destinations) { AdmColumn("إلى الوجهة ${it + 1}") } + AdmColumn("العرض المتاح"),
                        rows = List(sources) { fit -> AdmText.fit(saved.getOrNull(fit).orEmpty(), destinations) + AdmText.fit(capacity, sources).getOrElse(fit) { "0" } },
                        label = { "المصدر ${it + 1}" },
                        setRows = { rows -> mapOf("costs" to AdmText.joinRows(rows.map { it.take(destinations) }), "supply" to AdmText.joinVector(rows.map { it[destinations] })) },
                        addRow = { List(destinations + 1) { "0" } },
                        addLabel = "إضافة مصدر",
                        maxRows = 15,
                        note = "صف لكل مصدر (مستودع أو مصنع): تكلفة شحن الوحدة إلى كل وجهة، والكمية المتاحة فيه.",
                    ),
                    AdminFormItem.Table(
                        title = "الطلب",
                        columns = List(destinations) { AdmColumn("الوجهة ${it + 1}") },
                        rows = listOf(AdmText.fit(demand, destinations)),
                        label = { "الكمية المطلوبة" },
                        setRows = { mapOf("demand" to AdmText.joinVector(it[0])) },
                        note = "إذا اختلف مجموع العرض عن الطلب يُضاف مصدر أو وجهة افتراضية بتكلفة صفر، ويظهر ذلك في الخطة.",
                    ),
                    AdminFormItem.Calculate(listOf("احسب خطة الشحن الأقل تكلفة" to "")),
                )
            }

            "enterprise-production" -> {
                // The number of products comes from the margin list alone, and the minimum and
                // maximum lists are fitted to it.
                val marginCells = AdmText.vectorCells(i["margin"])
                val products = maxOf(1, marginCells.size)
                val minimum = AdmText.fit(AdmText.vectorCells(i["minimum"]), products)
                val maximum = AdmText.fit(AdmText.vectorCells(i["maximum"]), products, "100")
                val margins = AdmText.fit(marginCells, products)
                val capacityCells = AdmText.vectorCells(i["capacity"])
                val usage = AdmText.rowsOf(i["resourceUsage"])
                // The number of resources is the largest of 1, the capacity count and the number
                // of usage rows.
                val resources = maxOf(1, capacityCells.size, usage.size)
                val capacity = AdmText.fit(capacityCells, resources)
                // The product counter refits the margin, minimum and maximum lists and every
                // resource's usage row. The maximum list is passed "100" as an extra fit argument,
                // whereas the minimum list gets none.
                listOf(
                    AdminFormItem.Counter("عدد المنتجات", products, 1, 12) { count ->
                        mapOf(
                            "margin" to AdmText.joinVector(AdmText.fit(margins, count)),
                            "minimum" to AdmText.joinVector(AdmText.fit(minimum, count)),
                            "maximum" to AdmText.joinVector(AdmText.fit(maximum, count, "100")),
                            "resourceUsage" to AdmText.joinRows(List(resources) { fit -> AdmText.fit(usage.getOrNull(fit).orEmpty(), count) }),
                        )
                    },
                    AdminFormItem.Table(
                        title = "المنتجات",
                        columns = listOf(AdmColumn("هامش مساهمة الوحدة"), AdmColumn("الحد الأدنى للإنتاج"), AdmColumn("الحد الأقصى (الطلب)")),
                        rows = List(products) { fit -> listOf(margins[fit], minimum[fit], maximum[fit]) },
                        label = { "المنتج ${it + 1}" },
                        setRows = { rows -> mapOf("margin" to AdmText.joinVector(rows.map { it[0] }), "minimum" to AdmText.joinVector(rows.map { it[1] }), "maximum" to AdmText.joinVector(rows.map { it[2] })) },
                        note = "هامش المساهمة = سعر البيع − التكلفة المتغيرة للوحدة. الحد الأقصى هو الطلب المتوقع أو حد البيع.",
                    ),
                    AdminFormItem.Table(
                        title = "الموارد",
                        columns = listOf(AdmColumn("الطاقة المتاحة")) + List(products) { AdmColumn("لكل وحدة من المنتج ${it + 1}") },
                        rows = List(resources) { fit -> listOf(capacity[fit]) + AdmText.fit(usage.getOrNull(fit).orEmpty(), products) },
                        label = { "المورد ${it + 1}" },
                        setRows = { rows -> mapOf("capacity" to AdmText.joinVector(rows.map { it[0] }), "resourceUsage" to AdmText.joinRows(rows.map { it.drop(1) })) },
                        addRow = { List(products + 1) { "0" } },
                        addLabel = "إضافة مورد",
                        maxRows = 30,
                        note = "ساعات آلة أو عمل أو مواد: الكمية المتاحة في الفترة، وما تستهلكه وحدة كل منتج منها.",
                    ),
                    AdminFormItem.Switch("كميات الإنتاج", "whole", "وحدات صحيحة", "كميات مستمرة"),
                    AdminFormItem.Fields(listOf(AdminFormItem.Field("مدى اختبار الحساسية", "step", "0.1 تعني ±10% من طاقة كل مورد"))),
                    AdminFormItem.Calculate(listOf(
                        "احسب خطة الإنتاج" to "",
                        "احسب مع حساسية الموارد" to "sensitivity",
                    )),
                )
            }

            "break-even" -> listOf(
                AdminFormItem.Fields(listOf(
                    AdminFormItem.Field("سعر بيع الوحدة", "price"),
                    AdminFormItem.Field("التكلفة المتغيرة للوحدة", "variable"),
                    AdminFormItem.Field("التكاليف الثابتة للفترة", "fixed"),
                    AdminFormItem.Field("صافي الربح المستهدف", "target"),
                    AdminFormItem.Field("المبيعات المتوقعة (وحدة)", "expected"),
                )),
                AdminFormItem.Note("منتج واحد، بسعر وتكلفة متغيرة ثابتين للوحدة، وتكاليف ثابتة لا تتغير في المدى المدروس؛ استخدم عملة واحدة."),
                AdminFormItem.Calculate(listOf("احسب نقطة التعادل" to "")),
            )

            "capital" -> {
                // Each project row holds its name, cost, return and a mandatory check cell. With
                // nothing saved, one zero-valued project is shown.
                val rows = AdmText.rowsOf(i["capitalRows"])
                    .map { AdmText.fit(it, 4) }
                    .ifEmpty { listOf(listOf("مشروع 1", "0", "0", "0")) }
                listOf(
                    AdminFormItem.Fields(listOf(AdminFormItem.Field("الميزانية المتاحة", "budget"))),
                    AdminFormItem.Table(
                        title = "المشاريع المقترحة",
                        columns = listOf(
                            AdmColumn("المشروع", CellKind.Text),
                            AdmColumn("التكلفة"),
                            AdmColumn("العائد (صافي القيمة الحالية)"),
                            AdmColumn("إلزامي", CellKind.Check),
                        ),
                        rows = rows,
                        label = { "${it + 1}" },
                        setRows = { mapOf("capitalRows" to AdmText.joinRows(it)) },
                        addRow = { listOf("مشروع ${rows.size + 1}", "0", "0", "0") },
                        addLabel = "إضافة مشروع",
                        maxRows = 20,
                        note = "العائد: صافي القيمة الحالية للمشروع أو أي مقياس عائد موحد. «إلزامي» لمشروع لا بد من تنفيذه.",
                    ),
                    AdminFormItem.Calculate(listOf("اختر أفضل مجموعة مشاريع" to "")),
                )
            }

            "decision" -> {
                // The number of criteria comes from the longest saved alternative row, and is at
                // least 1.
                val saved = AdmText.rowsOf(i["alternatives"])
                val width = maxOf(1, saved.maxOfOrNull { it.size } ?: 0)
                // With nothing saved there is a single empty alternative, which fitting to width
                // fills out. Every row is brought to the same width.
                val alternatives = saved.ifEmpty { listOf(emptyList()) }
                    .map { AdmText.fit(it, width) }
                val weights = AdmText.fit(AdmText.vectorCells(i["weights"]), width)
                // Directions are fitted with "1" as the extra fit argument, while weights get
                // none. The counter repeats this when resizing.
                val directions = AdmText.fit(AdmText.vectorCells(i["directions"]), width, "1")
                // The counter resizes every alternative's scores together with the weight and
                // direction lists, so all three stay the same length.
                listOf(
                    AdminFormItem.Counter("عدد المعايير", width, 1, 20) { count ->
                        mapOf(
                            "alternatives" to AdmText.joinRows(alternatives.map { AdmText.fit(it, count) }),
                            "weights" to AdmText.joinVector(AdmText.fit(weights, count)),
                            "directions" to AdmText.joinVector(AdmText.fit(directions, count, "1")),
                        )
                    },
                    AdminFormItem.Table(
                        title = "المعايير",
                        columns = listOf(AdmColumn("الوزن"), AdmColumn("الاتجاه", CellKind.Direction)),
                        rows = List(width) { listOf(weights[it], directions[it]) },
                        label = { "المعيار ${it + 1}" },
                        setRows = { rows -> mapOf("weights" to AdmText.joinVector(rows.map { it[0] }), "directions" to AdmText.joinVector(rows.map { it[1] })) },
                        note = "الأوزان نسبية (تُطبَّع تلقائيًا). «الأقل أفضل» للتكلفة ومدة التوريد ونحوها.",
                    ),
                    AdminFormItem.Table(
                        title = "تقييم البدائل",
                        columns = List(width) { AdmColumn("المعيار ${it + 1}") },
                        rows = alternatives,
                        label = { "البديل ${it + 1}" },
                        setRows = { mapOf("alternatives" to AdmText.joinRows(it)) },
                        addRow = { List(width) { "0" } },
                        addLabel = "إضافة بديل",
                        minRows = 2,
                        maxRows = 50,
                    ),
                    AdminFormItem.Calculate(listOf("رتّب البدائل" to "")),
                )
            }

            "assignment" -> {
                // The assignment matrix has one row per employee and one column per task. Its
                // width is the longest saved row, with a minimum of 1.
                val saved = AdmText.rowsOf(i["assignment"])
                val width = maxOf(1, saved.maxOfOrNull { it.size } ?: 0)
                val matrix = saved.ifEmpty { listOf(emptyList()) }
                    .map { AdmText.fit(it, width) }
                // The first item is the objective choice, where index 1 means maximize. This is
                // the reverse of the linear topic's order.
                listOf(
                    AdminFormItem.Choice("الهدف", listOf(
                        "أقل تكلفة أو زمن",
                        "أعلى عائد أو كفاءة",
                    ), if (AdmText.flag(i["assignmentMaximize"])) 1 else 0) {
                        mapOf("assignmentMaximize" to AdmText.flagText(it == 1))
                    },
                    AdminFormItem.Counter("عدد المهام", width, 1, 30) { count ->
                        mapOf("assignment" to AdmText.joinRows(matrix.map { AdmText.fit(it, count) }))
                    },
                    AdminFormItem.Table(
                        title = "تكلفة أو عائد كل موظف في كل مهمة",
                        columns = List(width) { AdmColumn("المهمة ${it + 1}") },
                        rows = matrix,
                        label = { "الموظف ${it + 1}" },
                        setRows = { mapOf("assignment" to AdmText.joinRows(it)) },
                        addRow = { List(width) { "0" } },
                        addLabel = "إضافة موظف",
                        maxRows = 30,
                        note = "إذا اختلف عدد الموظفين عن المهام يبقى بعضهم أو بعضها دون إسناد.",
                    ),
                    AdminFormItem.Calculate(listOf("احسب التخصيص الأمثل" to "")),
                )
            }

            "enterprise-inventory" -> {
                // Each item row holds its name, annual demand, order cost, holding cost, lead time
                // and safety stock. With nothing saved, one zero row named "A" is shown.
                val rows = AdmText.rowsOf(i["skuRows"]).map { AdmText.fit(it, 6) }
                    .ifEmpty { listOf(listOf("A", "0", "0", "0", "0", "0")) }
                listOf(
                    AdminFormItem.Fields(listOf(AdminFormItem.Field("أيام العمل في السنة", "workDays"))),
                    AdminFormItem.Table(
                        title = "الأصناف",
                        columns = listOf(
                            AdmColumn("الصنف", CellKind.Text),
                            AdmColumn("الطلب السنوي"),
                            AdmColumn("تكلفة أمر الشراء"),
                            AdmColumn("تخزين الوحدة سنويًا"),
                            AdmColumn("مدة التوريد (يوم عمل)"),
                            AdmColumn("مخزون الأمان"),
                        ),
                        rows = rows,
                        label = { "${it + 1}" },
                        setRows = { mapOf("skuRows" to AdmText.joinRows(it)) },
                        addRow = { listOf("صنف ${rows.size + 1}", "0", "0", "0", "0", "0") },
                        addLabel = "إضافة صنف",
                        maxRows = 30,
                    ),
                    AdminFormItem.Calculate(listOf("احسب لكل صنف" to "")),
                )
            }

            "forecast" -> {
                // The actual series is padded to at least four periods, which matches minRows = 4.
                // Longer series keep their full length.
                val actual = AdmText.vectorCells(i["forecast"])
                    .let { if (it.size < 4) AdmText.fit(it, 4) else it }
                // Row labels come from forecastLabels at the current length. Twelve saved month
                // labels are used only while there are exactly twelve values; a thirteenth row
                // switches every label to a generic period name.
                listOf(
                    AdminFormItem.ForecastSource,
                    AdminFormItem.Table(
                        title = "القيم الفعلية لكل فترة",
                        columns = listOf(AdmColumn("القيمة")),
                        rows = actual.map { listOf(it) },
                        label = { forecastLabels(actual.size, options)[it] },
                        setRows = { mapOf("forecast" to AdmText.joinVector(it.map { row -> row[0] })) },
                        addRow = { listOf("0") },
                        addLabel = "إضافة فترة",
                        minRows = 4,
                        maxRows = 200,
                        note = "مبيعات أو طلب أو عدد مراجعين لفترات متساوية (شهر، أسبوع…) بالترتيب من الأقدم.",
                    ),
                    AdminFormItem.ForecastOptions,
                    AdminFormItem.Calculate(listOf("قارن النماذج وتوقّع" to "")),
                )
            }

            else -> emptyList()
        }
    }

    /** Linear program editor — shared by the linear and production-lab topics. */
    private fun linearEditor(input: Map<String, String>, variable: String, objectiveTitle: String): List<AdminFormItem> {
        // The number of variables comes from the objective vector alone and is at least 1.
        // Constraint rows are refitted to that number.
        val objectiveRaw = AdmText.vectorCells(input["objective"])
        val count = maxOf(1, objectiveRaw.size)
        val objective = AdmText.fit(objectiveRaw, count)
        val constraintText = AdmText.rowsOf(input["constraints"])
        // Splits a constraint row into coefficients (all cells but the last two), a relation (the
        // second-to-last cell) and a right-hand side (the last cell). For example,
        // ["2","3","<=","10"] at width 3 keeps "<=" and "10" and fits the coefficients ["2","3"]
        // to three cells. A row of one cell becomes "<=" with that cell as the right-hand side,
        // and an empty row becomes "<=" with "0".
        fun normalize(row: List<String>, width: Int): List<String> {
            val coefficients = if (row.size >= 2) row.dropLast(2) else emptyList()
            val operator = if (row.size >= 2) row[row.size - 2] else "<="
            val rhs = row.lastOrNull() ?: "0"
            return AdmText.fit(coefficients, width) + listOf(operator, rhs)
        }
        // With no saved constraints, one empty constraint is shown, normalized to zero-filled
        // coefficients, "<=" and "0".
        val constraints = constraintText.map { normalize(it, count) }.ifEmpty { listOf(normalize(emptyList(), count)) }
        // The counter re-normalizes each already normalized constraint at the new width. This
        // works because the relation and right-hand side stay in the last two cells while only the
        // coefficient part is refitted.
        return listOf(
            AdminFormItem.Counter("عدد المتغيرات", count, 1, 12) { width ->
                mapOf(
                    "objective" to AdmText.joinVector(AdmText.fit(objective, width)),
                    "constraints" to AdmText.joinRows(constraints.map { normalize(it, width) }),
                )
            },
            AdminFormItem.Table(
                title = objectiveTitle,
                columns = List(count) { AdmColumn("$variable ${it + 1}") },
                rows = listOf(objective),
                label = { "المعامل" },
                setRows = { mapOf("objective" to AdmText.joinVector(it[0])) },
            ),
            AdminFormItem.Table(
                title = "القيود",
                columns = List(count) { AdmColumn("$variable ${it + 1}") } +
                    AdmColumn("العلاقة", CellKind.Relation) + AdmColumn("الطرف الأيمن"),
                rows = constraints,
                label = { "القيد ${it + 1}" },
                setRows = { mapOf("constraints" to AdmText.joinRows(it)) },
                addRow = { List(count) { "0" } + listOf("<=", "0") },
                addLabel = "إضافة قيد",
                maxRows = 30,
                note = "كل قيد: ما يستهلكه كل متغير من المورد، والعلاقة، والحد المتاح. جميع المتغيرات غير سالبة.",
            ),
        )
    }
}
