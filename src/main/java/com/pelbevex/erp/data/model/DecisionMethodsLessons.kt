/*
 * Builds fourteen decision-method lessons as private values. Each comes from one call to lesson,
 * with an identifier, a title, a group label, a summary and, for most, a fourth string, followed
 * by a trailing block. The calls inside that block supply the body content in the order written.
 * The third string repeats across lessons, grouping them into multi-criteria, mathematical
 * programming, operations and projects, and risk and forecasting. The numbers in every worked
 * example agree with the formulas beside them, so editing one side means recomputing the other.
 * The only public member is all, which fixes the order of the lessons.
 */
package com.pelbevex.erp.data.model

/**
 * دروس نظرية لأساليب اتخاذ القرار: معادلات، خطوات، أمثلة عددية، ومواضع الاستخدام في أقسام النظام.
 */
object DecisionMethodsLessons {

    /**
     * Called with four strings and no fourth identifier; dynamic and nonlinear also omit it, while
     * every other lesson passes one.
     */
    private val mcdm = lesson(
        "Mcdm", "اتخاذ القرار متعدد المعايير", "متعدد المعايير",
        "حين تتعارض الأهداف (أقل تكلفة، أسرع توريد، أعلى جودة، أقل مخاطرة): التطبيع، الأوزان، باريتو، وأشهر الطرق.",
    ) {
        p("نادرًا ما يكون للقرار هدف واحد. اختيار مورد أو موقع أو موظف أو مشروع يوازن بين معايير بوحدات مختلفة واتجاهات مختلفة (بعضها الأكبر أفضل، وبعضها الأقل أفضل).")
        // The steps are in execution order: values must be unitless before weights combine them,
        // and the sensitivity test comes last because it needs a finished ranking.
        steps(
            "حدد البدائل والمعايير واتجاه كل معيار (ربحي أو تكاليفي).",
            "اجمع مصفوفة القرار X = [x_ij].",
            "طبّع القيم لتصبح بلا وحدات.",
            "حدد الأوزان (AHP أو حكم الإدارة أو الإنتروبيا).",
            "رتّب البدائل (TOPSIS أو المجموع الموزون…).",
            "اختبر حساسية الترتيب للأوزان.",
        )
        h("طرق التطبيع")
        // Vector normalization keeps proportions. For a column holding 3 and 4 the divisor is √(9
        // + 16) = 5, giving 0.6 and 0.8.
        f("Vector:  r_ij = x_ij / √( Σ_i x_ij² )", "المستخدم في TOPSIS.")
        // The cost form inverts the ratio so the smallest cost still maps to 1. Costs of 100 and
        // 200 become 1.0 and 0.5.
        f("Linear (benefit):  r_ij = x_ij / max_i x_ij ;  (cost):  r_ij = min_i x_ij / x_ij")
        // Maps the column's minimum to 0 and maximum to 1. When every value in a column is equal,
        // max − min is zero and the ratio is undefined.
        f("Min–max:  r_ij = (x_ij − min) / (max − min)")
        h("حدود باريتو")
        // Example: if one option costs 100 with quality 90 and another costs 120 with quality 85,
        // the second is dominated and is removed before any weighting.
        p("البديل «مهيمَن عليه» إذا وُجد بديل آخر مثله أو أفضل في كل المعايير وأفضل في واحد على الأقل؛ يُستبعد قبل أي ترجيح. البدائل الباقية هي حدود باريتو: لا يتحسن فيها معيار إلا على حساب آخر.")
        h("مقارنة الطرق")
        // The first list holds the three column labels, and every later list is one row with three
        // entries in that same order.
        table(
            listOf("الطريقة", "الفكرة", "متى"),
            listOf("المجموع الموزون SAW", "Σ w_j · r_ij", "سريع وواضح، المعايير مستقلة"),
            listOf("AHP", "أوزان من مقارنات ثنائية مع فحص الاتساق", "اشتقاق الأوزان من حكم الإدارة"),
            listOf("TOPSIS", "القرب من الحل المثالي والبعد عن الأسوأ", "ترتيب عدد كبير من البدائل"),
            listOf("VIKOR", "حل وسط يقلل الندم الفردي", "حين يُطلب حل توافقي"),
            listOf("PROMETHEE / ELECTRE", "علاقات تفضيل وتجاوز بين أزواج البدائل", "حين لا يُقبل تعويض ضعف بقوة"),
            listOf("BWM", "مقارنة الأفضل والأسوأ بالباقي فقط", "معايير كثيرة ومقارنات أقل"),
            listOf("الإنتروبيا", "وزن أعلى للمعيار الأكثر تمييزًا بين البدائل", "أوزان موضوعية من البيانات"),
        )
        // Each argument is a Kotlin Pair built with the infix to: department name on the left,
        // application on the right.
        uses(
            "المشتريات" to "تقييم الموردين واختيار مورد لكل صنف.",
            "الموارد البشرية" to "المفاضلة بين المرشحين وتقييم الأداء.",
            "الإدارة العليا" to "ترتيب المشاريع الاستثمارية واختيار موقع فرع.",
            "تقنية المعلومات" to "اختيار نظام أو مزود خدمة.",
        )
    }

    /**
     * The fourth string here is Ahp. The linear and integer programming lessons both pass Lp, so
     * these values are not unique across lessons.
     */
    private val ahp = lesson(
        "AhpTheory", "عملية التحليل الهرمي (AHP)", "متعدد المعايير",
        "مقياس ساعاتي، مصفوفة المقارنات، الأوزان، λmax، مؤشر ونسبة الاتساق.",
        "Ahp",
    ) {
        p("تُبنى المشكلة هرميًا: الهدف، ثم المعايير (وقد تتفرع لمعايير فرعية)، ثم البدائل. تُقارن العناصر مثنى مثنى بدل تقدير الأوزان مباشرة، وهذا أدق في حكم البشر.")
        // Saaty scale: the odd values are the anchor judgments and 2, 4, 6, 8 sit between them.
        // The opposite direction is recorded as the reciprocal, for example 1/3.
        table(
            listOf("القيمة", "المعنى"),
            listOf("1", "متساويان"),
            listOf("3", "أهم قليلًا"),
            listOf("5", "أهم بوضوح"),
            listOf("7", "أهم كثيرًا"),
            listOf("9", "أهمية قصوى"),
            listOf("2، 4، 6، 8", "قيم وسطى"),
        )
        // Because of reciprocity, only the n(n−1)/2 entries above the diagonal are judged. Three
        // criteria need three judgments.
        f("A = [a_ij] ,  a_ii = 1 ,  a_ji = 1 / a_ij", "مصفوفة المقارنات وخاصية التبادل.")
        // Trace for the supplier example: the quality row divided by the column sums is 3/4.5 ≈
        // 0.667, 5/8 = 0.625 and 1/1.533 ≈ 0.652. Their average ≈ 0.648 is the 64.8% weight.
        f("r_ij = a_ij / Σ_k a_kj ;  w_i = (1/n) · Σ_j r_ij", "التقريب بمتوسط صفوف المصفوفة المطبّعة.")
        f("A · w = λmax · w", "الطريقة الدقيقة: المتجه الذاتي لأكبر قيمة ذاتية (تستخدمها الأداة).")
        // With n = 3 and λmax ≈ 3.004, CI = (λmax − 3)/2 ≈ 0.0018. Dividing by RI = 0.58 gives CR
        // ≈ 0.003.
        f("λmax ≈ (1/n) · Σ_i (A·w)_i / w_i ;  CI = (λmax − n) / (n − 1) ;  CR = CI / RI")
        // The first list is the header row of sizes and the second the matching random indexes.
        // Sizes 1 and 2 are absent because a reciprocal matrix that small is always consistent.
        table(
            listOf("n", "3", "4", "5", "6", "7", "8", "9", "10"),
            listOf("RI", "0.58", "0.90", "1.12", "1.24", "1.32", "1.41", "1.45", "1.49"),
        )
        // The example's CR of 0.003 is far below this 0.10 limit.
        note("القاعدة: CR ≤ 0.10 مقبولة. إن تجاوزتها تعرض الأداة الزوج الأكثر تناقضًا والقيمة المتسقة معه، وتصححه بلمسة.")
        // The sums come from the matrix with rows cost (1, 2, 1/3), speed (1/2, 1, 1/5) and
        // quality (3, 5, 1): 1 + 0.5 + 3 = 4.5, 2 + 1 + 5 = 8, and 1/3 + 1/5 + 1 ≈ 1.533. The
        // three weights total 100%.
        example(
            "أوزان معايير اختيار مورد",
            "التكلفة أهم من سرعة التوريد بدرجة 2، والجودة أهم من التكلفة بـ 3، ومن سرعة التوريد بـ 5.",
            "مجاميع الأعمدة: 4.5، 8.0، 1.533.",
            "الأوزان: التكلفة 23.0%، السرعة 12.2%، الجودة 64.8%.",
            "λmax = 3.004، CI = 0.0018، CR = 0.003 → متسقة جدًا.",
        )
        // The judgment count grows quadratically: 5 criteria need 10 comparisons and 9 criteria
        // need 36.
        bullets(
            "عيبه: عدد المقارنات n(n−1)/2 يكبر سريعًا؛ للمعايير الكثيرة استخدم BWM أو قسّمها هرميًا.",
            "قد يتغير الترتيب عند إضافة بديل (مفارقة الترتيب)؛ لذلك يُفضّل استخدام AHP للأوزان وTOPSIS للبدائل.",
        )
    }

    private val topsis = lesson(
        "TopsisTheory", "طريقة TOPSIS", "متعدد المعايير",
        "الترتيب بالقرب من الحل المثالي والبعد عن الأسوأ، خطوة بخطوة مع مثال الموردين.",
        "Topsis",
    ) {
        // Weights apply only after normalization. The ideal and worst points are taken column by
        // column from the weighted matrix, and each column's direction decides whether its maximum
        // or its minimum counts as ideal.
        steps(
            "التطبيع المتجهي: r_ij = x_ij / √(Σ_i x_ij²).",
            "الترجيح: v_ij = w_j · r_ij.",
            "الحل المثالي A⁺: أكبر v للمعايير الربحية وأصغرها للتكاليفية؛ والأسوأ A⁻ عكسه.",
            "المسافتان: S_i⁺ و S_i⁻.",
            "معامل القرب C_i* ويُرتّب تنازليًا.",
        )
        f("S_i⁺ = √( Σ_j (v_ij − v_j⁺)² ) ;  S_i⁻ = √( Σ_j (v_ij − v_j⁻)² )")
        // C* reaches 1 only when S⁺ = 0, meaning the alternative equals the ideal. It reaches 0
        // only when S⁻ = 0, meaning it equals the worst.
        f("C_i* = S_i⁻ / (S_i⁺ + S_i⁻) ,  0 ≤ C_i* ≤ 1", "كلما اقترب من 1 كان البديل أفضل.")
        // The divisors trace from the raw columns: √(120² + 100² + 140²) = √44000 ≈ 209.76, √(36 +
        // 100 + 16) = √152 ≈ 12.33, and √(8100 + 6724 + 9025) ≈ 154.43. The weights are the ones
        // derived in the AHP lesson.
        example(
            "ثلاثة موردين بأوزان AHP (0.230، 0.122، 0.648)",
            "A: تكلفة 120، توريد 6 أيام، جودة 90 • B: 100، 10، 82 • C: 140، 4، 95.",
            "جذور مجاميع المربعات: 209.76، 12.33، 154.43.",
            "C* : المورد C = 0.648، المورد A = 0.609، المورد B = 0.352.",
            "C الأغلى لكنه الأقرب للمثالي لأن الجودة تحمل 64.8% من الوزن.",
            "الحساسية: يتغير الأول إذا صار وزن الجودة 52% بدل 64.8%، أو وزن التكلفة 28% بدل 23%.",
        )
        // The listed inputs mix directions. Price index, delivery time and return rate are
        // cost-type, while on-time rate is benefit-type.
        note("في Ordexa زر «من بياناتك» يملأ المصفوفة من سجل الموردين الفعلي: مؤشر السعر مقارنة بأرخص مورد، نسبة الالتزام بالمواعيد، مدة التوريد، نسبة المرتجعات، ومنذ متى آخر شراء.")
    }

    private val lp = lesson(
        "LpTheory", "البرمجة الخطية والازدواجية والأسعار الظلية", "البرمجة الرياضية",
        "صياغة النموذج، الافتراضات، الحل البياني والسمبلكس، الحالات الخاصة، وتحليل الحساسية.",
        "Lp",
    ) {
        p("تخصيص موارد محدودة (مواد، ساعات عمل، ميزانية، سعة مخازن) لتحقيق أفضل هدف ضمن قيود.")
        f("max (or min)  Z = Σ_j c_j · x_j", "دالة الهدف: c_j ربح (أو تكلفة) الوحدة من النشاط j.")
        // Row i totals what all activities draw from resource i and compares it with b_i.
        // Non-negativity excludes negative activity levels.
        f(
            "s.t.  Σ_j a_ij · x_j  (≤, ≥, =)  b_i   for every resource i ;   x_j ≥ 0",
            "القيود: a_ij ما يستهلكه النشاط من المورد، وb_i المتاح.",
        )
        h("الافتراضات")
        bullets("التناسب: ضعف الكمية ضعف الربح والاستهلاك.", "الجمعية: لا تفاعل بين الأنشطة.",
            "القابلية للتجزئة (وإلا فالبرمجة الصحيحة).", "التأكد: المعاملات معروفة.")
        h("طرق الحل")
        bullets(
            "البياني: لمتغيرين؛ الحل الأمثل عند رأس من رؤوس منطقة الحلول الممكنة.",
            "السمبلكس: ينتقل بين الرؤوس المتجاورة محسّنًا الهدف حتى لا يوجد تحسن؛ المرحلتان حين توجد قيود ≥ أو =.",
            "النقطة الداخلية: للمسائل الضخمة.",
        )
        h("الازدواجية والأسعار الظلية")
        // Each primal constraint becomes a dual variable and each primal variable a dual
        // constraint. In the furniture example 4·0 + 12·1.5 + 18·1 = 36, which equals the primal
        // profit as Z* = W* requires.
        f("Dual:  min  W = Σ_i b_i · y_i   s.t.  Σ_i a_ij · y_i ≥ c_j ,  y ≥ 0 ;   Z* = W*")
        // This is complementary slackness: a constraint with slack has price zero, and a positive
        // price occurs only on a tight constraint.
        p("y_i هو السعر الظلي للمورد i: كم يزيد الهدف بوحدة إضافية منه. هو أقصى سعر يستحق أن تدفعه لساعة عمل إضافية أو متر تخزين أو ريال سيولة — جوهر قرارات التوسع. القيد غير المستنفد (فيه فائض) سعره الظلي صفر.")
        h("الحالات الخاصة")
        table(
            listOf("الحالة", "المعنى", "ماذا تفعل"),
            listOf("لا حل ممكن", "القيود متعارضة", "خفف قيدًا أو راجع الأرقام"),
            listOf("غير محدود", "الهدف يكبر بلا حد", "نسيت قيدًا (سوق، سعة)"),
            listOf("حلول مثلى متعددة", "عدة مزائج بنفس الهدف", "اختر بمعيار ثانٍ"),
            listOf("التحلل", "قيد زائد يمر بالحل", "الأسعار الظلية قد تكون في مدى ضيق"),
        )
        // At x₁ = 2, x₂ = 6: painting uses 12 of 12 and assembly uses 6 + 12 = 18 of 18, while
        // carpentry uses 2 of 4, hence slack 2. The dual equations y₁ + 3y₃ = 3 and 2y₂ + 2y₃ = 5
        // with y₁ = 0 give y₃ = 1 and y₂ = 1.5.
        example(
            "مزيج إنتاج: طاولات (ربح 3) وكراسي (ربح 5)",
            "النجارة: x₁ ≤ 4 • الدهان: 2x₂ ≤ 12 • التجميع: 3x₁ + 2x₂ ≤ 18.",
            "الحل: 2 طاولة و6 كراسي → الربح 36.",
            "الأسعار الظلية: النجارة 0 (فائض 2)، الدهان 1.5، التجميع 1.",
            "القرار الإداري: ساعة دهان إضافية تستحق حتى 1.5، والنجارة لا تحتاج توسعًا.",
        )
        uses(
            "الإنتاج" to "مزيج المنتجات وتخطيط الطاقة.",
            "المالية" to "توزيع الموازنة والاستثمار تحت قيود السيولة.",
            "التسويق" to "توزيع ميزانية الإعلان على القنوات.",
            "اللوجستيات" to "النقل والتوزيع وتحميل المركبات.",
            "المطاعم والصناعات الغذائية" to "الخلطات بأقل تكلفة تحقق المواصفات.",
        )
    }

    /**
     * Passes the same fourth string, Lp, as the linear programming lesson.
     */
    private val integer = lesson(
        "Integer", "البرمجة الصحيحة والمختلطة (MILP)", "البرمجة الرياضية",
        "القرارات التي لا تتجزأ ونعم/لا، التكلفة الثابتة، التفرع والتحديد، ومستويات القطع.",
        "Lp",
    ) {
        bullets("صحيحة: عدد الشاحنات، الموظفين، الآلات.",
            "ثنائية x ∈ {0,1}: فتح فرع أو لا، قبول مشروع أو لا.",
            "مختلطة: بعض المتغيرات مستمرة وبعضها صحيح.")
        // M must be at least the largest value x can take. With y = 0 the bound forces x = 0; with
        // y = 1 it leaves x free and charges F.
        f("Fixed charge:  cost = F · y + c · x ,  x ≤ M · y ,  y ∈ {0,1}",
            "لا إنتاج دون دفع التكلفة الثابتة (تجهيز خط، فتح مستودع).")
        // y_B ≤ y_A encodes "if B then A": y_B can be 1 only when y_A is 1.
        f("Either-or / If-then:  x_A ≤ M · y_A ,  Σ y ≤ k ,  y_B ≤ y_A",
            "شروط منطقية: إذا فُتح المستودع أ فيجب…، اختر k مشاريع على الأكثر.")
        h("التفريع والتحديد")
        // For a maximization, the relaxed optimum bounds every integer solution below it. That
        // bound is why a branch whose relaxed value cannot beat the best integer solution found so
        // far is pruned.
        steps("حل المسألة دون شرط العدد الصحيح (الحد الأعلى للهدف).",
            "إن كان متغير كسريًا (2.25) فرّع: x ≤ 2 وx ≥ 3.",
            "احتفظ بأفضل حل صحيح وجدته؛ احذف أي فرع لا يمكن أن يتفوق عليه.", "كرر حتى تنتهي الفروع.")
        // The relaxed corner comes from x + y = 6 and 5x + 9y = 45: subtracting 5 times the first
        // gives 4y = 15, so y = 3.75 and x = 2.25, and the objective is 11.25 + 30 = 41.25. The
        // integer optimum (0, 5) uses exactly 45 of 45.
        example("max 5x + 8y   s.t.  x + y ≤ 6 ،  5x + 9y ≤ 45",
            "بدون شرط: x = 2.25، y = 3.75 → 41.25.",
            "التقريب الساذج (2، 4) غير ممكن (5×2 + 9×4 = 46 > 45).",
            "التفريع والتحديد: x = 0، y = 5 → 40 (الأمثل الصحيح).")
        note("التقريب لا يعطي الحل الأمثل وقد يعطي حلًا غير ممكن؛ لذلك تُفعّل «أعداد صحيحة» في الأداة.")
        uses(
            "الإدارة العليا" to "اختيار محفظة مشاريع ضمن موازنة.",
            "اللوجستيات" to "مواقع المستودعات ومسارات التوزيع.",
            "الموارد البشرية" to "جداول المناوبات.",
        )
    }

    private val transport = lesson(
        "TransportTheory", "نماذج النقل والتخصيص", "البرمجة الرياضية",
        "أقل تكلفة شحن من المصادر إلى الوجهات، والتوازن، والطريقة المجرية للتخصيص.",
        "Transport",
    ) {
        // Supplies use ≤ and demands use =, so leftover supply is allowed but every destination
        // must receive exactly its demand.
        f("min Σ_i Σ_j c_ij · x_ij   s.t.  Σ_j x_ij ≤ s_i ,  Σ_i x_ij = d_j ,  x ≥ 0",
            "s_i المتاح في المصدر، d_j المطلوب للوجهة.")
        bullets("التوازن: إذا اختلف المتاح عن المطلوب يُضاف مصدر أو وجهة وهمية؛ الأداة تعرض العجز أو الفائض صراحة.",
            "حلول البداية التقليدية: الركن الشمالي الغربي، أقل تكلفة، فوجل (VAM)؛ ثم التحسين بـ MODI.",
            "الأداة تحل المسألة كبرمجة خطية مباشرة فتعطي الأمثل.")
        // Supply 20 + 30 + 25 = 75 equals demand 10 + 25 + 20 + 20 = 75, so no dummy source or
        // destination is needed. The five route quantities 20 + 10 + 20 + 5 + 20 also total 75.
        example("ثلاثة مستودعات وأربعة فروع",
            "المتاح 20، 30، 25 والمطلوب 10، 25، 20، 20.",
            "أقل تكلفة كلية 615 بالمسارات: صنعاء→فرع2 (20)، عدن→فرع1 (10)، عدن→فرع3 (20)، تعز→فرع2 (5)، تعز→فرع4 (20).")
        h("التخصيص")
        p("حالة خاصة: كل منفذ يأخذ مهمة واحدة. الطريقة المجرية: اطرح أصغر قيمة في كل صف ثم كل عمود، وغطِّ الأصفار بأقل عدد من الخطوط، وعدّل حتى يساوي عدد الخطوط n.")
        // Four workers each take one distinct task. The assigned times 2 + 6 + 1 + 4 sum to 13.
        example("أربعة موظفين وأربع مهام (أوقات)",
            "أحمد←مهمة 2 (2)، سارة←مهمة 1 (6)، علي←مهمة 3 (1)، منى←مهمة 4 (4) → المجموع 13.")
        uses(
            "اللوجستيات" to "توزيع المخزون على الفروع بأقل تكلفة.",
            "المبيعات" to "تخصيص مناديب لمناطق.",
            "الإنتاج" to "تخصيص أوامر لخطوط.",
            "الموارد البشرية" to "إسناد مهام حسب الكفاءة.",
        )
    }

    private val network = lesson(
        "Network", "إدارة المشاريع والشبكات (CPM / PERT)", "العمليات والمشاريع",
        "المسار الحرج، الأزمنة المبكرة والمتأخرة، الفائض، احتمال الإنجاز، وضغط المشروع.",
        "Project",
    ) {
        // The most likely time carries four times the weight. For a = 2, m = 4, b = 12: t_e = (2 +
        // 16 + 12)/6 = 5 and σ² = (10/6)² ≈ 2.78.
        f("t_e = (a + 4m + b) / 6 ;  σ² = ((b − a) / 6)²", "PERT: a متفائل، m الأرجح، b متشائم.")
        // The forward pass needs every predecessor's EF before an ES is known. The backward pass
        // needs every successor's LS, so it runs only after the project end time is fixed.
        f("ES_j = max_{i→j} EF_i ;  EF = ES + t ;  LF_i = min_{i→j} LS_j ;  LS = LF − t",
            "المسح الأمامي ثم الخلفي.")
        f("Slack = LS − ES = LF − EF", "النشاط الحرج فائضه صفر؛ تأخره يؤخر المشروع كله.")
        // Variances add along the critical path only, which treats activity times as independent;
        // σ_T is the square root of that sum.
        f("T = Σ t_e (critical) ;  σ_T = √( Σ σ² (critical) ) ;  P(done ≤ D) = Φ( (D − T) / σ_T )")
        // (21 − 19.5)/1.28 ≈ 1.17, and its normal probability is about 0.879. The 95% target adds
        // 1.645 × 1.28 ≈ 2.1 to 19.5.
        example("مشروع من سبعة أنشطة",
            "المدة المتوقعة 19.5 والمسار الحرج: التصميم ← التأسيس ← التشطيب ← التسليم.",
            "σ_T = 1.28 → احتمال الإنجاز خلال 21: Φ(1.17) = 87.9%.",
            "للإنجاز بثقة 95%: 19.5 + 1.645 × 1.28 = 21.6.")
        h("ضغط المشروع (Crashing)")
        // Example: 10 days at 1000 normally, or 7 days at 1600 when crashed, gives (1600 −
        // 1000)/(10 − 7) = 200 per day saved.
        f("Cost slope = (Crash cost − Normal cost) / (Normal time − Crash time)",
            "اضغط النشاط الحرج الأرخص لكل يوم أولًا، وراقب ظهور مسارات حرجة جديدة.")
        h("نماذج شبكية أخرى")
        bullets("أقصر مسار (ديكسترا): أقصر طريق توصيل.", "الشجرة الممتدة الصغرى: أقل طول كابلات أو أنابيب يربط كل المواقع.",
            "التدفق الأقصى: أقصى ما تمرره شبكة نقل أو إنتاج.")
        uses(
            "المشاريع والمقاولات" to "الجدولة والموعد وتوزيع الموارد.",
            "التقنية" to "إطلاق نظام بمراحل.",
            "التسويق" to "إطلاق منتج بمواعيد متشابكة.",
        )
    }

    private val inventory = lesson(
        "InventoryTheory", "نماذج المخزون", "العمليات والمشاريع",
        "الكمية الاقتصادية، نقطة إعادة الطلب ومخزون الأمان، خصومات الكمية، بائع الصحف، وتصنيف ABC.",
        "Inventory",
    ) {
        // D·P is constant when the price is fixed. It matters only in the discount case below,
        // where P changes with Q.
        f("TC(Q) = D·P + (D / Q)·S + (Q / 2)·H",
            "التكلفة السنوية: شراء + طلب + احتفاظ؛ D الطلب السنوي، S تكلفة الطلبية، H = i·P تكلفة احتفاظ الوحدة.")
        // Setting ordering cost equal to holding cost, (D/Q)·S = (Q/2)·H, and solving for Q gives
        // this root.
        f("EOQ = √( 2·D·S / H )", "الكمية التي تتساوى عندها تكلفة الطلب وتكلفة الاحتفاظ.")
        // Example: d = 20 per day, L = 4 days, σ_d = 5 at 95%: SS = 1.645 × 5 × √4 ≈ 16.5, so ROP
        // ≈ 80 + 16.5 = 96.5.
        f("ROP = d · L + SS ;  SS = z · σ_d · √L",
            "d الطلب اليومي، L مدة التوريد، z من مستوى الخدمة (95% → 1.645، 98% → 2.05).")
        h("خصومات الكمية (جميع الوحدات)")
        // A quantity below a tier's floor does not earn that tier's price, so the EOQ is raised to
        // the floor before costing.
        steps("احسب EOQ لكل سعر.", "إذا كانت أقل من حد الشريحة ارفعها إلى الحد.", "احسب TC لكل شريحة واختر الأقل.")
        // H = 0.2 × 5 = 1, so EOQ = √(2 × 5000 × 49 / 1) = 700. For 1000 units at 4.8: 24,000 + 5
        // × 49 + 500 × 0.96 = 24,725.
        example("D = 5000، S = 49، i = 20%، الأسعار 5 / 4.8 (من 1000) / 4.75 (من 2000)",
            "EOQ: 700 و714 و718 → تُرفع الأخيرتان إلى 1000 و2000.",
            "TC: 25,700 و24,725 و24,822.5 → اطلب 1000 بسعر 4.8.")
        h("بائع الصحف (منتج موسمي أو سريع التلف)")
        f("Critical ratio = Cu / (Cu + Co) ;  Q* = F⁻¹(CR)",
            "Cu ربح ضائع لكل وحدة نقص (السعر − التكلفة)، Co خسارة كل وحدة فائضة (التكلفة − قيمة التصريف).")
        // When Cu equals Co the ratio is 0.5, and the normal quantile at 0.5 is the mean. Q* is
        // therefore 100 whatever the standard deviation.
        example("سعر 10، تكلفة 6، تصريف 2، الطلب ~ طبيعي (100، 20)",
            "Cu = 4، Co = 4 → CR = 0.5 → Q* = 100 (المحاكاة في Ordexa تعطي 100 أيضًا).")
        h("سياسات المراجعة وتصنيف ABC")
        bullets("(s, Q): عند بلوغ s اطلب Q (مراجعة مستمرة).",
            "(R, S): كل R يوم ارفع المخزون إلى S (مراجعة دورية).",
            "ABC: A قرابة 80% من القيمة السنوية → مراقبة لصيقة ومستوى خدمة أعلى؛ C قيمة قليلة → قواعد بسيطة.")
        note("توصيات الشراء الذكية في المشتريات تطبق هذه المعادلات على كل صنف تلقائيًا (فئة ABC، مخزون أمان، نقطة طلب، كمية اقتصادية، مدة توريد مقاسة).")
    }

    private val queue = lesson(
        "QueueTheory", "صفوف الانتظار", "العمليات والمشاريع",
        "رموز كندال، قانون ليتل، معادلات M/M/1 وM/M/c، والعدد الأمثل لنقاط الخدمة.",
        "Queue",
    ) {
        p("الرمز A/B/c: توزيع الوصول / توزيع الخدمة / عدد نقاط الخدمة؛ M تعني وصولًا بواسون وخدمة أسية.")
        // Little's law ties the M/M/1 example together: 8 arrivals per hour × W = 0.5 hour gives L
        // = 4.
        f("Little:  L = λ · W ;  L_q = λ · W_q", "يصح لأي نظام مستقر.")
        // These formulas need ρ < 1; at ρ = 1 both 1 − ρ and μ − λ are zero. Trace: L_q = 0.64/0.2
        // = 3.2 and W_q = 0.8/2 = 0.4.
        f("M/M/1:  ρ = λ/μ ;  L = ρ/(1−ρ) ;  L_q = ρ²/(1−ρ) ;  W = 1/(μ−λ) ;  W_q = ρ/(μ−λ)")
        // In the M/M/3 example λ/μ = 2.5 and the sum runs over n = 0, 1, 2.
        f("M/M/c:  ρ = λ/(cμ) ;  P_0 = [ Σ_{n<c} (λ/μ)ⁿ/n! + (λ/μ)^c / (c!(1−ρ)) ]⁻¹")
        f("P_wait = (λ/μ)^c P_0 / (c!(1−ρ)) ;  L_q = P_wait · ρ/(1−ρ) ;  W_q = L_q/λ",
            "إرلانغ C.")
        // Adding a server raises the first term by C_s and lowers L. The best c is where the
        // increase first exceeds the drop in waiting cost.
        f("Total cost / hour = c · C_s + L · C_w", "نختار c الذي يقلل تكلفة نقاط الخدمة + تكلفة انتظار العملاء.")
        example("M/M/1: λ = 8، μ = 10 في الساعة",
            "ρ = 0.8، L = 4، L_q = 3.2، W = 0.5 ساعة، W_q = 0.4 ساعة.")
        // W_q = L_q/λ = 3.51/10 = 0.351 hour, about 21 minutes.
        example("M/M/3: λ = 10، μ = 4",
            "ρ = 0.833، P₀ = 0.045، L_q = 3.51، W_q = 21 دقيقة؛ نقطة رابعة تخفض الانتظار كثيرًا.")
        note("إذا كان ρ ≥ 1 فالصف يكبر بلا حد مهما طال الوقت: لا بد من نقطة خدمة إضافية أو خدمة أسرع.")
        uses(
            "نقاط البيع" to "عدد الكاشيرات في أوقات الذروة.",
            "خدمة العملاء" to "عدد موظفي مركز الاتصال.",
            "المستودعات" to "أرصفة التحميل.",
            "المستشفيات" to "عدد الأطباء في الطوارئ.",
        )
    }

    private val simulation = lesson(
        "SimulationTheory", "المحاكاة ومونت كارلو", "المخاطر والتنبؤ",
        "توليد آلاف السيناريوهات، التوزيعات، عدد التشغيلات، القيمة المعرضة للخطر، والمحاكاة بالأحداث المنفصلة.",
        "Simulation",
    ) {
        steps(
            "ابنِ نموذج النتيجة (مثلًا الربح = السعر × المبيع + التصريف × الفائض − التكلفة × الكمية − الثابت).",
            "اختر توزيعًا لكل مدخل غير مؤكد (طبيعي، منتظم، مثلثي…).",
            "ولّد قيمًا عشوائية واحسب النتيجة، وكرر آلاف المرات.",
            "حلّل التوزيع الناتج: المتوسط، الانحراف، احتمال الخسارة، الشرائح المئوية.",
            "جرّب قرارات مختلفة (كمية، سعر) واختر الأفضل.",
        )
        table(
            listOf("التوزيع", "متى"),
            listOf("طبيعي (μ، σ)", "طلب مستقر بتذبذب متماثل"),
            listOf("منتظم (أدنى، أعلى)", "تعرف المدى فقط"),
            listOf("مثلثي (أدنى، أرجح، أعلى)", "تقدير خبير بثلاث نقاط"),
            listOf("بواسون/أسي", "عدد الوصولات والأزمنة بينها"),
        )
        // 10,000 runs give √10000 = 100, so SE = σ/100. Halving the error needs four times as many
        // runs.
        f("SE = σ / √n", "الخطأ المعياري للمتوسط؛ 10,000 تشغيل يجعل الخطأ 1% من الانحراف.")
        // The minus sign turns a loss into a positive amount: a 5th-percentile profit of −2,000
        // gives VaR 2,000. CVaR averages outcomes at or below that point, so it is never smaller
        // than VaR.
        f("VaR_95 = − (5th percentile of profit) ;  CVaR_95 = − mean(worst 5%)",
            "القيمة المعرضة للخطر ومتوسط الخسارة في الحالات الأسوأ.")
        note("المحاكاة تعطي توزيعًا كاملًا بدل رقم واحد مضلل؛ القرار الذي يبدو مربحًا في المتوسط قد يحمل احتمال خسارة لا تحتمله المؤسسة.")
        h("المحاكاة بالأحداث المنفصلة")
        p("تمثّل العمليات خطوة بخطوة (وصول شحنة، فحص، تخزين، شحن) لاكتشاف عنق الزجاجة قبل حدوثه؛ وتستخدم في تصميم المستودعات وخطوط الإنتاج وغرف الطوارئ.")
        uses(
            "المالية" to "التدفقات النقدية تحت سعر صرف متقلب، وتقييم المشاريع.",
            "المشتريات" to "كمية الطلبية الموسمية.",
            "المخاطر" to "VaR للمحفظة أو للعقد.",
            "المشاريع" to "احتمال تجاوز الموازنة والموعد.",
        )
    }

    private val forecast = lesson(
        "ForecastTheory", "التنبؤ والسلاسل الزمنية", "المخاطر والتنبؤ",
        "مكونات السلسلة، الطرق من الساذج إلى هولت-ونترز والانحدار، ومقاييس الخطأ واختيار الطريقة.",
        "Forecast",
    ) {
        bullets("المستوى، الاتجاه (صعود أو هبوط)، الموسمية (نمط يتكرر كل 12 شهرًا مثلًا)، والعشوائية.")
        f("Naive:  F_{t+1} = Y_t")
        f("Moving average:  F_{t+1} = (Y_t + Y_{t−1} + … + Y_{t−n+1}) / n")
        f("SES:  F_{t+1} = α·Y_t + (1 − α)·F_t", "التمهيد الأسي؛ α كبيرة تتبع التغير بسرعة.")
        f("Holt:  L_t = α·Y_t + (1−α)(L_{t−1} + T_{t−1}) ;  T_t = β(L_t − L_{t−1}) + (1−β)T_{t−1} ;  F_{t+h} = L_t + h·T_t")
        // The seasonal term looks back m periods, so the first m periods need starting seasonal
        // values before updates begin.
        f("Holt-Winters (additive):  S_t = γ(Y_t − L_t) + (1−γ)S_{t−m} ;  F_{t+h} = L_t + h·T_t + S_{t+h−m}")
        f("Regression:  Y = a + b·t ;  b = Σ(t−t̄)(Y−Ȳ) / Σ(t−t̄)² ;  a = Ȳ − b·t̄")
        h("مقاييس الخطأ")
        // Since e is actual minus forecast, a positive Bias means forecasts run too low.
        f("MAE = mean|e| ;  RMSE = √mean(e²) ;  MAPE = mean|e / Y| ;  Bias = mean(e)",
            "e = الفعلي − المتوقع. RMSE يعاقب الأخطاء الكبيرة، وMAPE نسبة مفهومة للإدارة، والتحيز يكشف ميلًا دائمًا للمبالغة أو التقليل.")
        // Example: Σe = 50 with MAD = 10 gives 5, outside ±4.
        f("Tracking signal = Σ e / MAD", "إذا خرج عن ±4 فالطريقة لم تعد تناسب البيانات.")
        // F₂ is seeded with the first actual, 100, because no earlier forecast exists.
        example("تمهيد أسي α = 0.3 لقيم 100، 110، 105",
            "F₂ = 100، F₃ = 0.3×110 + 0.7×100 = 103، F₄ = 0.3×105 + 0.7×103 = 103.6.")
        note("الأداة تجرب ست طرق، وتبحث عن أفضل α وβ وγ، وتختار الأقل RMSE، وتعطي مدى ثقة 95%. زر «من بياناتك» يقرأ المبيعات الشهرية الكاملة أو كمية صنف.")
        uses(
            "المبيعات" to "الأهداف الشهرية والحصص.",
            "المشتريات والمخزون" to "الطلب الذي تبنى عليه نقطة الطلب.",
            "المالية" to "التدفقات النقدية والموازنات.",
            "الموارد البشرية" to "الاحتياج من العمالة.",
        )
    }

    private val markov = lesson(
        "MarkovTheory", "سلاسل ماركوف", "المخاطر والتنبؤ",
        "مصفوفة الانتقال، التوزيع بعد n فترات، الحالة المستقرة، والسلاسل الماصة (أعمار الذمم).",
        "Markov",
    ) {
        // Each row sums to 1 because a state must move somewhere, possibly back to itself.
        f("P = [p_ij] ,  Σ_j p_ij = 1", "احتمال الانتقال من الحالة i إلى j في فترة واحدة.")
        f("π_(n) = π_(0) · Pⁿ", "التوزيع بعد n فترات.")
        // Two-state trace: balance requires π_active × 0.1 = π_troubled × 0.5, so π_active = 5 ×
        // π_troubled = 5/6 ≈ 83.3%.
        f("π = π · P ,  Σ π_i = 1", "الحالة المستقرة على المدى الطويل (حين لا توجد حالة ماصة).")
        h("السلاسل الماصة")
        p("الحالة الماصة لا يُخرج منها (p_ii = 1) مثل «محصّل» و«معدوم». نرتب P إلى Q (بين الحالات العابرة) وR (من العابرة إلى الماصة):")
        // Entry N_ij is the expected number of visits to transient state j starting from i.
        // Summing a row gives t.
        f("N = (I − Q)⁻¹ ;  B = N · R ;  t = N · 1", "N المصفوفة الأساسية، B احتمال الانتهاء في كل حالة ماصة، t عدد الفترات المتوقع حتى الحسم.")
        // The balances total 83,000. Collected plus written off, 73,339 + 9,661, also totals
        // 83,000, because every balance ends in one of the two absorbing states; 73,339/83,000 ≈
        // 88.4%.
        example("أعمار الذمم (جاري، 31-60، 61-90، +90، محصّل، معدوم)",
            "الأرصدة: 50,000 و20,000 و8,000 و5,000.",
            "بالاحتمالات الافتراضية في الأداة: يُحصّل 73,339 (88.4%) ويُعدم 9,661 (11.6%).",
            "هذا هو مخصص الديون المشكوك فيها المبني على سلوك فعلي لا على نسبة ثابتة.")
        example("حالتان (نشط، متعثر): P = [0.9، 0.1 ؛ 0.5، 0.5]",
            "الحالة المستقرة: 83.3% نشط و16.7% متعثر.")
        uses(
            "المالية والائتمان" to "مخصص الديون المعدومة وسياسة التحصيل.",
            "التسويق" to "انتقال العملاء بين الولاء والتحول للمنافس.",
            "الموارد البشرية" to "حركة الموظفين بين الدرجات والدوران الوظيفي.",
            "الصيانة" to "تدهور حالة الآلات.",
        )
    }

    private val dynamic = lesson(
        "Dynamic", "البرمجة الديناميكية والقرارات المتتابعة", "البرمجة الرياضية",
        "تقسيم المشكلة إلى مراحل، معادلة بلمان، عمليات قرار ماركوف وصلتها بالتعلم المعزز.",
    ) {
        p("حين يُتخذ القرار على مراحل (أشهر، دفعات) ويتأثر كل قرار بالحالة التي خلّفها ما قبله، نحل من المرحلة الأخيرة رجوعًا.")
        // The recursion runs backward, so the value at the final stage must be set before any
        // earlier stage is computed.
        f("f_t(s) = max_a [ r(s, a) + f_{t+1}( g(s, a) ) ]",
            "معادلة بلمان: قيمة الحالة s في المرحلة t = أفضل عائد فوري + قيمة الحالة التالية.")
        // A discount γ below 1 keeps the infinite sum of rewards finite.
        f("MDP:  V(s) = max_a [ r(s,a) + γ · Σ_s' P(s'|s,a) · V(s') ]",
            "عملية قرار ماركوف بخصم γ؛ هي أساس التعلم المعزز في الذكاء الاصطناعي.")
        bullets("أمثلة: تخطيط الإنتاج والتخزين على 12 شهرًا مع تقلب الطلب، استبدال الآلات، توزيع موازنة على مشاريع (حقيبة الظهر)، إدارة السيولة.",
            "البرمجة العشوائية: حين يكون جزء من المستقبل احتماليًا تُحسّن القيمة المتوقعة عبر سيناريوهات.")
        note("أدوات Ordexa الحالية تغطي حالات خاصة منها: الشجرة (مراحل قليلة)، وماركوف (الانتقال دون قرار)، ونقطة الطلب في المشتريات (سياسة مخزون مثلى).")
    }

    private val nonlinear = lesson(
        "Nonlinear", "التحسين غير الخطي والمحافظ الاستثمارية", "البرمجة الرياضية",
        "حين لا تكون التكلفة أو العائد خطيًا: الخصومات المتدرجة، مرونة السعر، ونموذج ماركويتز.",
    ) {
        // Revenue P·Q is flat at |E| = 1: a 1% price rise cuts quantity by 1%.
        f("Price elasticity:  E = (ΔQ/Q) / (ΔP/P) ;  revenue-max price where |E| = 1")
        // E = −2 and c = 10 give P* = 10 × (−2)/(−1) = 20. At E = −1 the denominator is zero,
        // which is why E < −1 is required.
        f("Profit-max price:  P* = c · E / (1 + E)", "لطلب ثابت المرونة E < −1 وتكلفة حدية c.")
        // Σ w = 1 with w ≥ 0 rules out short positions and leverage. Raising r* moves the solution
        // along the efficient frontier toward higher variance.
        f("Markowitz:  min  wᵀ Σ w   s.t.  wᵀ μ ≥ r* ,  Σ w = 1 ,  w ≥ 0",
            "أقل تباين لمحفظة تحقق عائدًا مطلوبًا؛ Σ مصفوفة التغايرات.")
        bullets("التحدب: إذا كانت المسألة محدبة فأي حل محلي هو الأمثل؛ وإلا قد تحتاج نقاط بداية متعددة.",
            "التنويع: ارتباط ضعيف بين الأصول يخفض المخاطرة دون خفض العائد بالقدر نفسه.")
        uses(
            "المالية والخزينة" to "توزيع الفائض النقدي بين ودائع وصكوك وعملات.",
            "التسعير" to "السعر الذي يعظم الربح لا المبيعات.",
            "المشتريات" to "عقود بأسعار متدرجة.",
        )
    }

    /**
     * A getter with no backing field rebuilds the list on each access, always after every lesson
     * value above has been initialized. The list order is the order in which lessons are exposed.
     */
    val all: List<DecisionLesson>
        get() = listOf(
            mcdm, ahp, topsis, lp, integer, transport, network,
            inventory, queue, simulation, forecast, markov, dynamic, nonlinear,
        )
}
