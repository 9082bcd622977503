/*
 * Renders one parcel entry inside a column: a summary row built from the parcel's JSON, an
 * optional claim section, and a row of action buttons. The caller owns the Compose state passed in
 * (filter, deciding, photo and round), so the button handlers act on that shared state rather than
 * on local state. Which claim details and buttons appear depends on the current filter value, the
 * parcel's status and whether a claim is present.
 */
package com.pelbevex.erp.feature.transport

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Implements the composable function type, so an instance can be passed wherever a ColumnScope
 * content lambda is expected.
 */
private class ParcelsTabPanelContent(
    private val p: JSONObject,
    private val currency: String,
    private val claim: JSONObject?,
    private val filter: MutableState<String>,
    private val deciding: MutableState<Pair<JSONObject, String>?>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val onProblem: (String) -> Unit,
    private val reload: () -> Unit,
    private val photo: MutableState<Bitmap?>,
    private val round: MutableIntState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        // The icon tint is Ok only for delivered parcels. A volumetric note appears only when
        // chargedKg exceeds weightKg: for example, 2.0 and 3.5 show the 3.5 charged weight. A
        // missing number reads as NaN through optDouble, and NaN fails the comparison, so no note
        // is shown. Segments for unpaid, COD above zero and insured are appended only when those
        // conditions hold.
        Row2(
            Icons.Default.Inventory2, if (p.optString("status") == "delivered") Ok else Warn,
            "${p.optString("code")} • ${p.optString("from")} ← ${p.optString("to")}",
            "${p.optDouble("weightKg")} كغ${if (p.optDouble("chargedKg") > p.optDouble("weightKg")) " (يُحسب ${p.optDouble("chargedKg")} حجمًا)" else ""} • ${p.optJSONObject("sender")?.optString("name")} ← ${p.optJSONObject("receiver")?.optString("name")} • ${money(p.optDouble("price"), currency)}${if (p.optBoolean("paid")) "" else " • غير مدفوع"}${if (p.optDouble("cod") > 0) " • تحصيل ${money(p.optDouble("cod"), currency)}" else ""}${if (p.optBoolean("insured")) " • مؤمَّن ${money(p.optDouble("value"), currency)}" else ""}",
            { ParcelDetails(p) },
        )
        // Claim details show only when a claim exists and the list is filtered to claims.
        if (claim != null && filter.value == "claims") {
            Text(
                "${if (claim.optString("kind") == "lost") "مفقود" else "تالف"} • ${claim.optString("note")} • ${whenOf(claim.optString("at"))}",
                color = Ink, fontSize = 13.sp,
            )
            // An open claim offers two decision buttons. Any status other than open or compensated
            // is shown as rejected, together with its reason.
            when (claim.optString("status")) {
                "open" -> Row {
                    // The handler is remembered with the parcel as its key, so recomposition
                    // reuses it until p changes.
                    TextButton(onClick = remember(p) { openFirstAction(p, deciding) }) { labelOpenFirst() }
                    TextButton(onClick = remember(p) { openSecondAction(p, deciding) }) { labelOpenSecond() }
                }
                "compensated" -> Text(
                    "عُوِّض بمبلغ ${money(claim.optDouble("amount"), currency)}",
                    color = Ok,
                    fontSize = 12.5.sp,
                )
                else -> Text("رُفضت: ${claim.optString("reason")}", color = Muted, fontSize = 12.5.sp)
            }
        }
        Row {
            // The photo button appears only when the parcel reports having a photo.
            if (p.optBoolean("hasPhoto"))
                TextButton(onClick = remember(scope, graph, onProblem, p) { photoAction(p, scope, graph, onProblem, photo) }) { labelPhoto() }
            // The COD action appears only under the cod filter, and it is given reload and round.
            if (filter.value == "cod")
                TextButton(onClick = remember(scope, graph, p, onProblem, reload) { codAction(scope, reload, graph, p, onProblem, round) }) { labelCod() }
            // Cancelling is offered only for parcels that have no claim and are not already
            // cancelled.
            if (claim == null && p.optString("status") != "cancelled")
                TextButton(onClick = remember(p) { cancelAction(p, deciding) }) { labelCancel() }
        }
    }
}
