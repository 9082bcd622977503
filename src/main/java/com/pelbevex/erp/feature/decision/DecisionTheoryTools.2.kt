/*
 * Builds a Bayes decision editor that recomputes the analysis whenever the case changes and, if a
 * result exists, shows its tree and information values. Edits never change the case in place. Each
 * editor builds a new case through chained with calls and passes it to onCase, so the caller owns
 * the state. Prior and likelihood are always shown aligned to the payoff columns, with missing
 * cells padded with "0".
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pelbevex.erp.data.decision.BayesResult
import com.pelbevex.erp.data.decision.DecisionRunner
import com.pelbevex.erp.data.model.DecisionCase

// Bayes tool: runs the Bayes calculation and shows its payoff, prior, likelihood and cost editors.
@Composable
fun BayesTool(case: DecisionCase, onCase: (DecisionCase) -> Unit) {
    // Keying remember on case reruns DecisionRunner.bayes only when a different case arrives, not
    // on every recomposition.
    val run = remember(case) { DecisionRunner.bayes(case) }
    val pay = case.g("payoff")
    RunHeader(run.verdict, run.problems)
    // Changing the payoff states realigns the prior and likelihood grids to the new columns.
    GridEditor("عوائد البدائل", pay, { onCase(case.with("payoff", it).with("prior", case.g("prior").alignedTo(it.cols, "0")).with("lik", case.g("lik").alignedTo(it.cols, "0"))) }, "بديل", "حالة", minRows = 2, minCols = 2)
    LineEditor("الاحتمال القبلي لكل حالة", pay.cols, case.g("prior").alignedTo(pay.cols, "0"), { onCase(case.with("prior", it)) }, "تقديرك قبل أي دراسة أو بيانات جديدة.")
    GridEditor("دقة الدراسة: احتمال كل نتيجة في كل حالة", case.g("lik").alignedTo(pay.cols, "0"), { onCase(case.with("lik", it)) }, "نتيجة الدراسة", "حالة", rowFixed = true, minRows = 2, suggestor = { null })
    DecCard {
        DecNumber("تكلفة الدراسة أو المعلومة", case.p("cost"), { onCase(case.with("cost", it)) }, Modifier.fillMaxWidth())
    }
    // With no result, the function returns here, so the verdict header and all editors still show
    // while the result card is skipped.
    val r = run.result as BayesResult? ?: return
    DecCard {
        TreeCanvas(r.tree)
            Text("P(${r.best} | إشارة سلبية) = ${fmt(r.pPositive)}", fontWeight = FontWeight.Bold)
            Text("P(${r.best} | إشارة إيجابية) = ${fmt(r.pNegative)}", fontWeight = FontWeight.Bold)
            Text("فائدة المعلومة المثالية = ${fmt(r.evpi)}")
            Text("قيمة المعلومة المتوقعة = ${fmt(r.evsi)}")
            ValueText("فائدة معلومتك", r.formData - r.bestQuality, r.formData - r.bestQuality)
            if (r.recommendation.isNotEmpty()) Text(r.recommendation, color = Color(0xFF047857))
    }
}
