/*
 * Holds a fixed catalog of eighteen admin tools in five sections, and the default text inputs that
 * pre-fill each tool's form. Callers look up a tool with tool(key) and its starting values with
 * defaults(key), and both match on the same key strings. The two are kept in step only by hand, so
 * a new tool without a when branch in defaults gets an empty map. All default values are strings:
 * multi-row inputs use "\n" between rows and "," between columns, and flags are written "True" or
 * "False". The object holds no mutable state, so the lookups can be called in any order.
 */
package com.pelbevex.erp.domain.admintools

/**
 * Catalog of the admin tools, grouped by section, with per-tool default field values.
 */
object AdminCatalog {

    /**
     * Entries are positional: the first argument is the key that tool() and defaults() match, and
     * the second is the section name, repeated for every tool in that group. Tools of one section
     * sit next to each other and share the same trailing Long value. Order matters because tool()
     * falls back to tools[0], so an unknown key such as "xyz" yields the "enterprise-production"
     * entry, and reordering changes that fallback. Keys must stay unique: firstOrNull returns the
     * earliest match, so a later duplicate key could never be reached through tool().
     */
    val tools = listOf(
        // ── التخطيط والتحسين ──────────────────────────────────────────────────
        AdminTool(
            "enterprise-production",
            "التخطيط والتحسين",
            "تخطيط الإنتاج والموارد",
            "أفضل كميات إنتاج تعظّم هامش المساهمة ضمن طاقة الموارد وحدود الطلب، مع حساسية كل مورد.",
            "أفضل كميات إنتاج ضمن طاقة الموارد",
            4279085212L,
        ),
        AdminTool(
            "lab",
            "التخطيط والتحسين",
            "مختبر القرارات",
            "نموذج ربح وقيود بوحدات صحيحة أو مستمرة، مع حفظ الخطط ومقارنتها وتصدير تقاريرها.",
            "نموذج ربح وقيود مع مقارنة الخطط",
            4279085212L,
        ),
        AdminTool(
            "linear",
            "التخطيط والتحسين",
            "البرمجة الخطية",
            "تعظيم أو تقليل دالة هدف خطية ضمن قيود ≤ و≥ و= بطريقة السمبلكس ذات المرحلتين.",
            "تعظيم أو تقليل هدف ضمن قيود",
            4279085212L,
        ),
        AdminTool(
            "transport",
            "التخطيط والتحسين",
            "النقل والتوزيع",
            "أقل تكلفة لشحن الكميات من المصادر إلى الوجهات، مع حلّي الركن الشمالي الغربي وفوجل.",
            "أقل تكلفة شحن من المصادر للوجهات",
            4279085212L,
        ),
        AdminTool(
            "assignment",
            "التخطيط والتحسين",
            "تخصيص المهام",
            "توزيع المهام على الموظفين بأقل تكلفة أو أعلى عائد بالطريقة الهنغارية.",
            "توزيع المهام على الموظفين",
            4279085212L,
        ),
        AdminTool(
            "shifts",
            "التخطيط والتحسين",
            "جدولة الورديات",
            "أقل عدد وتكلفة من الموظفين على أنماط الورديات يغطي الاحتياج في كل يوم.",
            "أقل عدد موظفين يغطي الورديات",
            4279085212L,
        ),

        // ── المخزون والتكاليف ─────────────────────────────────────────────────
        AdminTool(
            "enterprise-inventory",
            "المخزون والتكاليف",
            "محفظة المخزون",
            "الكمية الاقتصادية ونقطة إعادة الطلب والتكلفة السنوية لكل صنف في محفظة أصناف.",
            "الكمية الاقتصادية لكل صنف",
            4283072432L,
        ),
        AdminTool(
            "inventory",
            "المخزون والتكاليف",
            "الكمية الاقتصادية لصنف",
            "كمية الطلب المثلى ونقطة إعادة الطلب لصنف واحد بطلب ثابت.",
            "كمية الطلب المثلى لصنف واحد",
            4283072432L,
        ),
        AdminTool(
            "break-even",
            "المخزون والتكاليف",
            "نقطة التعادل",
            "هامش المساهمة ونقطة التعادل والحجم المطلوب لربح مستهدف وهامش الأمان.",
            "هامش المساهمة وحجم التعادل",
            4283072432L,
        ),

        // ── المالية والمخاطر ───────────────────────────────────────────────────
        AdminTool(
            "finance",
            "المالية والمخاطر",
            "صافي القيمة الحالية",
            "صافي القيمة الحالية ومعدل العائد الداخلي لتدفقات نقدية دورية.",
            "صافي القيمة الحالية والعائد الداخلي",
            4284833705L,
        ),
        AdminTool(
            "capital",
            "المالية والمخاطر",
            "اختيار المشاريع",
            "أفضل مجموعة مشاريع ضمن الميزانية بأعلى عائد إجمالي، مع المشاريع الإلزامية.",
            "أفضل مشاريع ضمن الميزانية",
            4284833705L,
        ),
        AdminTool(
            "pricing",
            "المالية والمخاطر",
            "التسعير الأمثل",
            "منحنى الطلب من أسعار وكميات فعلية، والسعر الذي يعظّم هامش المساهمة.",
            "السعر الذي يعظّم الهامش",
            4284833705L,
        ),
        AdminTool(
            "simulation",
            "المالية والمخاطر",
            "محاكاة المخاطر",
            "محاكاة مونت كارلو لنتيجة غير مؤكدة بتوزيع مثلثي، مع المئينات واحتمال الخسارة.",
            "محاكاة مونت كارلو واحتمال الخسارة",
            4284833705L,
        ),

        // ── التنبؤ والمشروعات ─────────────────────────────────────────────────
        AdminTool(
            "forecast",
            "التنبؤ والمشروعات",
            "التنبؤ بالطلب",
            "اتجاه خطي وإحصاءات وصفية لسلسلة فترات متساوية وتوقع الفترة التالية.",
            "الاتجاه وتوقع الفترة التالية",
            4289753146L,
        ),
        AdminTool(
            "projects",
            "التنبؤ والمشروعات",
            "المسار الحرج للمشروع",
            "جدول PERT/CPM: المدد المتوقعة والبدايات والنهايات والسماح والمسار الحرج.",
            "المسار الحرج والسماح PERT/CPM",
            4289753146L,
        ),

        // ── المفاضلة والقرار ──────────────────────────────────────────────────
        AdminTool(
            "decision",
            "المفاضلة والقرار",
            "ترتيب البدائل",
            "ترتيب البدائل على معايير موزونة بطريقة TOPSIS.",
            "ترتيب البدائل بمعايير موزونة",
            4286340778L,
        ),
        AdminTool(
            "ahp",
            "المفاضلة والقرار",
            "أوزان المعايير",
            "أوزان المعايير من المقارنات الزوجية بطريقة AHP مع نسبة الاتساق.",
            "أوزان المعايير ونسبة الاتساق",
            4286340778L,
        ),
        AdminTool(
            "decision-tree",
            "المفاضلة والقرار",
            "القرار تحت المخاطرة",
            "البدائل مقابل الحالات المحتملة: القيمة المتوقعة والحذر والتفاؤل وأقل ندم وقيمة المعلومة.",
            "القيمة المتوقعة وأقل ندم",
            4286340778L,
        ),
    )

    /** Returns the tool with the given key, or the first tool when none matches. */
    fun tool(key: String): AdminTool = tools.firstOrNull { it.key == key } ?: tools[0]

    /**
     * Per-tool default field values.
     * Returns an empty map for keys without defaults.
     */
    fun defaults(key: String): Map<String, String> = when (key) {
        "simulation" -> mapOf(
            "simMin" to "-200", "simLikely" to "700", "simMax" to "1500",
            "simCount" to "10000", "simSeed" to "1444", "simMode" to "single",
            "riskTable" to "90,100,115\n55,60,70\n500,700,900\n18000,20000,23000",
        )
        "linear" -> mapOf(
            "objective" to "40,30",
            "constraints" to "2,1,<=,100\n1,2,<=,80",
            "maximize" to "True",
        )
        "projects" -> mapOf("tasks" to "A,-,1,2,3\nB,A,2,3,4\nC,A,1,2,3\nD,B+C,2,4,6")
        "shifts" -> mapOf(
            "shiftNeed" to "17,13,15,19,14,16,11",
            "shiftRows" to "يبدأ السبت,1000,1,1,1,1,1,0,0\nيبدأ الأحد,1000,0,1,1,1,1,1,0\nيبدأ الاثنين,1000,0,0,1,1,1,1,1\nيبدأ الثلاثاء,1000,1,0,0,1,1,1,1\nيبدأ الأربعاء,1000,1,1,0,0,1,1,1\nيبدأ الخميس,1000,1,1,1,0,0,1,1\nيبدأ الجمعة,1000,1,1,1,1,0,0,1",
        )
        "finance" -> mapOf("rate" to "0.1", "flows" to "-10000,4000,4500,5000")
        "decision-tree" -> mapOf(
            "decisionRows" to "توسع كبير,200,50,-120\nتوسع متوسط,120,60,-30\nبلا توسع,40,30,10",
            "probabilities" to "0.3,0.5,0.2",
        )
        "pricing" -> mapOf("priceRows" to "80,1200\n90,1050\n100,920\n110,800\n120,690\n130,560", "priceCost" to "60")
        "ahp" -> mapOf("ahp" to "1,2,4\n0.5,1,2\n0.25,0.5,1")
        "lab" -> mapOf("objective" to "40,55", "constraints" to "2,3,<=,80\n3,2,<=,100", "integers" to "True")
        "forecast" -> mapOf("forecast" to "120,135,142,153,159,174")
        "capital" -> mapOf(
            "capitalRows" to "توسعة المستودع,120000,45000,0\nنظام نقاط بيع,60000,30000,1\nفرع جديد,250000,90000,0\nأتمتة الإنتاج,180000,70000,0\nتطبيق المتجر,40000,18000,0",
            "budget" to "400000",
        )
        "decision" -> mapOf("alternatives" to "80,12,7\n75,10,8\n90,16,9", "weights" to "0.5,0.3,0.2", "directions" to "1,0,1")
        "assignment" -> mapOf("assignment" to "9,2,7\n6,4,3\n5,8,1", "assignmentMaximize" to "False")
        "transport" -> mapOf("supply" to "20,30", "demand" to "10,25,15", "costs" to "8,6,10\n9,7,4")
        "enterprise-production" -> mapOf(
            "margin" to "40,55", "resourceUsage" to "2,3\n3,2", "capacity" to "80,100",
            "minimum" to "0,0", "maximum" to "60,60", "whole" to "True", "step" to "0.1",
        )
        "break-even" -> mapOf("price" to "100", "variable" to "60", "fixed" to "20000", "target" to "5000", "expected" to "700")
        "enterprise-inventory" -> mapOf(
            "skuRows" to "A,12000,50,2,5,50\nB,7500,40,3,7,25\nC,4000,75,4,3,20",
            "workDays" to "300",
        )
        "inventory" -> mapOf(
            "annualDemand" to "12000", "orderCost" to "50", "holding" to "2",
            "days" to "300", "lead" to "5", "safety" to "50",
        )
        else -> emptyMap()
    }
}
