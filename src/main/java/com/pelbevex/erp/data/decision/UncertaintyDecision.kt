/*
 * Ranks alternatives in a payoff matrix (rows are alternatives, columns are states) by several
 * decision criteria, then picks one by majority vote. Values are first multiplied by sign, so
 * every criterion can pick its maximum. The matching values are multiplied by sign again before
 * being returned. The expected-value, opportunity-loss and utility criteria are added only when
 * the probabilities list has one entry per state. Each criterion's chosen row counts as one vote.
 * Ties in the vote are broken by expected value when it exists, otherwise by the worst case.
 */
package com.pelbevex.erp.data.decision

import java.util.Locale
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

/*
 * محرك القرار تحت المخاطر/عدم اليقين.
 *
 *   • بدون احتمالات:  (1) المتفائل  maxᵢ maxⱼ O_ij ،  (2) المتشائم maxᵢ min_j O_ij ،  (3) هورويز
 *                      α·max + (1−α)·min ،  (4) الندم (سافاج) r_ij = max_i o_ij − o_ij
 *                      ثم min over i max over j r_ij ،  (5) لابلاس (احتمالات متساوية = متوسط الصف).
 *   • مع احتمالات (إن أُعطيت بعدد الحالات):  6) القيمة المتوقعة q_i = Σ_j p_j·o_ij (اختر الأكبر)، و
 *     7) أقل خسارة فرصة متوقعة Σ_j p_j·r_ij (اختر الأصغر)، و 8) المنفعة المتوقعة عند موقف غير محايد.
 *                      ثم يُحسم الأفضل بإجماع الأصوات.
 *
 * كل المقارنات تُحوَّل إلى قاعدة «الأكبر أفضل» عبر s = +1 (ربح) أو s = −1 (تكلفة): القيم تُضرب
 * في s، تُحسب المعايير، ونُعيد s للنتيجة.
 */
object UncertaintyDecision {

    /**
     * يُحلّل مصفوفة العوائد تحت المخاطر/عدم اليقين.
     * @param values   صفوف=بدائل، أعمدة=حالات.
     * @param cost     true ⇒ المطلوب أقل تكلفة (تُحوَّل إلى سالب داخلياً).
     * @param alpha    درجة التفاؤل لمعيار هورويز (تُحصر بين 0 و 1).
     * @param probabilities احتمالات الحالات (null أو بعدد مختلف عن الحالات ⇒ لا تُضاف المعايير الاحتمالية؛ تُوحَّد تلقائياً).
     * @param attitude      الموقف من المخاطرة لمعيار المنفعة.
     * @param riskTolerance تحمّل المخاطرة (≤ 0 ⇒ يُستخدم مدى القيم).
     */
    fun solve(
        values: List<List<Double>>,
        cost: Boolean,
        alpha: Double,
        probabilities: List<Double>?,
        attitude: RiskAttitude = RiskAttitude.NEUTRAL,
        riskTolerance: Double = 0.0,
    ): UncertaintyResult {
        // Rejects a ragged or empty matrix, so every row has at least one column and the later
        // max, min and column indexing cannot fail.
        require(values.isNotEmpty() && values.all { it.size == values[0].size && it.isNotEmpty() }) {
            "المصفوفة غير مكتملة."
        }
        // For costs, a cost of 5 becomes −5, so a lower cost turns into a higher score.
        val sign = if (cost) -1.0 else 1.0
        // حوّل إلى قاعدة «الأكبر أفضل»
        val g: List<List<Double>> = values.map { row -> row.map { it * sign } }
        val m = g[0].size

        // ── المعايير (كلها على g؛ النتيجة تُعاد للوحدات بـ× sign) ──
        val maximax = g.map { it.max() }
        val maximin = g.map { it.min() }
        val a = alpha.coerceIn(0.0, 1.0)
        // With a = 0.3, a row whose maximum is 10 and minimum is 2 scores 0.3·10 + 0.7·2 = 4.4.
        val hurwicz = g.map { a * it.max() + (1 - a) * it.min() }
        val laplace = g.map { it.average() }

        // الندم: O_ij = max_i o_ij − o_ij  (تكلفة ضائعة، الأصغر أفضل)
        val best = (0 until m).map { j -> g.maxOf { it[j] } }
        val regret = g.map { row -> row.indices.map { j -> best[j] - row[j] } }
        val maxRegret = regret.map { it.max() }
        // maxByOrNull keeps the first maximum it finds, so ties go to the lowest row index.
        fun argmax(v: List<Double>) = (v.indices.maxByOrNull { v[it] }) ?: 0  // على g: الأعلى أفضل
        val minimaxRegretIdx = (maxRegret.indices.minByOrNull { maxRegret[it] }) ?: 0

        // أول خمسة معايير + اختيارها (مُحوَّلة إلى الوحدات الأصلية)
        val fmt = { v: Double -> v * sign }  // إعادة للوحدات الأصلية (s²=1)
        val picks = mutableListOf(
            CriterionPick("maximax", if (cost) "المتفائل (أقل تكلفة ممكنة)" else "المتفائل (أعلى عائد ممكن)",
                maximax.map(fmt), argmax(maximax), "يختار أفضل ما قد يحدث؛ يناسب من يقبل المخاطرة."),
            CriterionPick("maximin", if (cost) "المتشائم (أقل أسوأ تكلفة)" else "المتشائم (أفضل أسوأ نتيجة)",
                maximin.map(fmt), argmax(maximin), "يحمي من أسوأ حالة؛ يناسب المؤسسة التي لا تحتمل خسارة كبيرة."),
            CriterionPick("hurwicz", "هورويز (تفاؤل ${(a * 100).roundToInt()}%)",
                hurwicz.map(fmt), argmax(hurwicz), "مزيج من أفضل وأسوأ نتيجة بدرجة التفاؤل التي تحددها."),
            CriterionPick("regret", "أقل ندم (سافاج)", maxRegret, minimaxRegretIdx,
                "يقلل أكبر فرصة ضائعة بعد معرفة ما حدث."),
            CriterionPick("laplace", "لابلاس (احتمالات متساوية)", laplace.map(fmt), argmax(laplace),
                "يفترض أن كل الحالات متساوية الاحتمال."),
        )

        // لو وُجدت احتمالات بعدد الحالات: أضف EV و EOL (ومعيار المنفعة)
        var expected: List<Double>? = null
        var evpi: Double? = null
        var ewpi: Double? = null
        var certainty: List<Double>? = null
        // When probabilities are missing or have the wrong length, expected, evpi, ewpi and
        // certainty all stay null.
        if (probabilities != null && probabilities.size == m) {
            val total = probabilities.sum()
            require(total > 0) { "مجموع الاحتمالات صفر." }
            // Weights [1, 3] become [0.25, 0.75], so the inputs need not sum to 1.
            val p = probabilities.map { it / total }            // توحيد تلقائي
            val ev = g.map { row -> row.indices.sumOf { j -> row[j] * p[j] } }
            val bestEV = (0 until m).sumOf { j -> best[j] * p[j] }   // القيمة المتوقعة بمعلومات كاملة
            // evpi is left in bigger-is-better units, so it is a non-negative gap in both modes.
            // It equals the smallest expected opportunity loss.
            expected = ev.map(fmt); ewpi = fmt(bestEV); evpi = bestEV - ev.max() // ≥ 0
            val eol = regret.map { row -> row.indices.sumOf { j -> row[j] * p[j] } } // أصغر أفضل

            picks.add(CriterionPick("ev", if (cost) "أقل تكلفة متوقعة" else "القيمة المتوقعة (EMV)",
                ev.map(fmt), argmax(ev), "يرجّح كل نتيجة باحتمالها؛ الأنسب حين تتوفر احتمالات موثوقة."))
            picks.add(CriterionPick("eol", "أقل خسارة فرصة متوقعة (EOL)", eol,
                eol.indices.minByOrNull { eol[it] } ?: 0,
                "يساوي دائمًا اختيار القيمة المتوقعة، وأقله يساوي قيمة المعلومات الكاملة."))

            // نظرية المنفعة: المكافئ المؤكد لكل بديل (riskTolerance ≤ 0 ⇒ تحمّل المخاطرة = مدى القيم)
            if (attitude != RiskAttitude.NEUTRAL) {
                val allVals = g.flatten()
                // The floor keeps the divisor non-zero when every value in the matrix is the same.
                val span = (allVals.max() - allVals.min()).coerceAtLeast(1e-9)
                val rd = if (riskTolerance > 0) riskTolerance else span
                val ce = g.map { row ->
                    when (attitude) {
                        RiskAttitude.AVERSE -> {
                            // Concave exponential utility is used here. The certainty equivalent
                            // inverts it, and the floor keeps the log finite when eu reaches 1.
                            val c = row.min()
                            val eu = row.indices.sumOf { j -> (1 - exp(-(row[j] - c) / rd)) * p[j] }
                            c - rd * ln((1 - eu).coerceAtLeast(1e-300))
                        }
                        else -> {
                            // Convex exponential utility is used for any non-neutral attitude
                            // other than AVERSE, which makes the certainty equivalent at least the
                            // expected value.
                            val c = row.max()
                            val eu = row.indices.sumOf { j -> (exp((row[j] - c) / rd) - 1) * p[j] }
                            c + rd * ln((1 + eu).coerceAtLeast(1e-300))
                        }
                    }
                }
                certainty = ce.map(fmt)
                picks.add(CriterionPick(
                    "utility",
                    "المنفعة المتوقعة (${attitude.title})",
                    ce.map(fmt),
                    argmax(ce),
                    "يحوّل النتائج إلى منفعة بتحمّل مخاطرة ${String.format(Locale.US, "%,.0f", rd)}، ويعرض المكافئ المؤكد لكل بديل."
                ))
            }
        }

        // إجماع الأصوات: الأكثر أصواتاً ← التعادل بالقيمة المتوقعة (أو بالأسوأ) ← maximin
        val votes = MutableList(g.size) { 0 }
        // Each criterion casts exactly one vote, so the total number of votes is 5, 7 or 8.
        picks.forEach { votes[it.best]++ }
        // Multiplying expected by sign returns it to bigger-is-better units, so the comparator can
        // prefer a higher value in both modes.
        val tie = expected?.map { it * sign } ?: maximin   // الأعلى = أفضل
        // The comparator compares vote counts first, then the tie value, then maximin. On a full
        // tie the lowest index is kept.
        val consensusIdx = votes.indices.maxWithOrNull(
            compareBy<Int> { votes[it] }.thenBy { tie[it] }.thenBy { maximin[it] }
        ) ?: 0

        return UncertaintyResult(
            picks = picks,
            regret = regret,
            expected = expected,
            evpi = evpi,
            expectedWithPerfectInfo = ewpi,
            certaintyEquivalent = certainty,
            consensus = consensusIdx,
            votes = votes,
        )
    }
}
