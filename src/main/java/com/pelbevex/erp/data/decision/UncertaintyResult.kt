package com.pelbevex.erp.data.decision

/** ‏نتيجة كاملة للاختيار تحت اللايقين */
data class UncertaintyResult(
    /** ‏الخيار المختار لكل معيار */
    val picks: List<CriterionPick>,
    /** ‏مصفوفة الندم */
    val regret: List<List<Double>>,
    /** ‏القيمة المتوقعة لكل خيار */
    val expected: List<Double>?,
    /** ‏قيمة المعلومات الكاملة */
    val evpi: Double?,
    /** ‏القيمة المتوقعة مع المعلومات الكاملة */
    val expectedWithPerfectInfo: Double?,
    /** ‏اليقين المكافئ لكل خيار */
    val certaintyEquivalent: List<Double>?,
    /** ‏خيار الاجتماع */
    val consensus: Int,
    /** ‏عدد أصوات كل خيار */
    val votes: List<Int>,
)
