/*
 * Renders one survey JSON object as card content: a header row with the title and a muted summary
 * of the response count and anonymous/closed markers, then aggregated results for each question.
 * While the survey is open, a close button calls the backend in a coroutine and then increments
 * the shared reload counter so the caller refetches.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.purchases.getPurchaseMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/** بطاقة استبيان: عنوان + عدد الإجابات + إقفال + النتائج التجميعية. */
@Composable
internal fun ColumnScope.SurveyCardContent(
    sv: JSONObject,
    scope: CoroutineScope,
    graph: AppGraph,
    reload: MutableIntState,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(sv.optString("title"), fontWeight = FontWeight.SemiBold, fontSize = 14.5.sp)
            Text(
                "${sv.optInt("count")} إجابة" +
                    (if (sv.optBoolean("anonymous")) " • دون أسماء" else "") +
                    (if (sv.optBoolean("closed")) " • مغلق" else ""),
                color = getPurchaseMuted(),
                fontSize = 12.sp,
            )
        }
        // optBoolean defaults to false, so a survey without a "closed" field still gets the close
        // button.
        if (!sv.optBoolean("closed")) {
            TextButton(onClick = {
                scope.launch {
                    // Any exception from the call is caught here, so the counter below is
                    // incremented whether or not closing succeeded.
                    runCatching {
                        graph.apiClient.invokeFunction(
                            "manage-employee-survey",
                            JSONObject().put("action", "close").put("id", sv.optString("id")),
                        )
                    }
                    reload.intValue++
                }
            }) { Text("إقفال") }
        }
    }
    // A missing "results" array renders nothing under the header.
    sv.optJSONArray("results")?.list()?.forEach { q ->
        Text(q.optString("question"), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        // Choice counts print as key: count pairs, e.g. {"Yes":3,"No":1} gives "Yes: 3 • No: 1".
        // Any kind other than rating or choice, including an empty one, is shown as free text.
        when (q.optString("kind")) {
            "rating" -> Text(
                "المتوسط ${q.optDouble("average")} من 5",
                color = getPurchaseMuted(),
                fontSize = 12.5.sp,
            )
            "choice" -> q.optJSONObject("counts")?.let { c ->
                Text(
                    c.keys().asSequence().joinToString(" • ") { "$it: ${c.optInt(it)}" },
                    color = getPurchaseMuted(),
                    fontSize = 12.5.sp,
                )
            }
            else -> q.optJSONArray("texts")?.let { t ->
                for (i in 0 until minOf(t.length(), 10)) {
                    // Only the first ten texts are shown; with 25 answers, indices 0 to 9 print.
                    Text("— ${t.optString(i)}", color = getPurchaseMuted(), fontSize = 12.5.sp)
                }
            }
        }
    }
}
