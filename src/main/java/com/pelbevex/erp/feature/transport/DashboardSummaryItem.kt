/*
 * Renders one dashboard alert card from a JSON record, either an SOS alert or a speeding alert,
 * chosen by the sos flag. The icon, colour, title and detail line passed to Row2 are all built
 * from the record's fields, and TripActions is handed the record and the Column scope. A row of
 * text buttons follows, and each click handler is a remembered action object built from the
 * caller's callbacks and the same record.
 */
package com.pelbevex.erp.feature.transport

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.core.AppGraph

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

@Composable
internal fun DashboardSummaryItem(
    open: (String) -> Unit,
    sos: Boolean,
    openedJson: JSONObject,
    context: Context,
    scope: CoroutineScope,
    graph: AppGraph,
    reload: () -> Unit,
)
{

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(14.dp)
    ) {

        // With sos true, the title names the driver and the detail line leaves the driver out.
        // Otherwise the title shows speed and limit read with optInt, which gives 0 when a key is
        // missing, and the driver moves into the detail line. For example, speed 95 and limit 80
        // put 95 and 80 in the title. A note of "late" appends " • late", while a blank or missing
        // note adds nothing.
        Row2(
            (if(sos)Icons.Filled.Sos else Icons.Filled.Speed),
            (if(sos)Bad else Warn),
            (if(sos)"استغاثة من "+openedJson.optString("driver") else
                "سرعة ${openedJson.optInt("speed")} كم/س (الحد ${openedJson.optInt("limit")})"),
            "رحلة ${openedJson.optString("trip")} • "+
                    (if(sos)"" else "${openedJson.optString("driver")} • ")+
                    "${whenOf(openedJson.optString("at"))}"+
                    (openedJson.optString("note").takeIf{ it.isNotBlank() }?.let{" • $it"} ?: ""),
            { TripActions(openedJson, this, context) }
        )

        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // A missing or blank tripId hides the open-trip button, but the clear button below is
            // always shown.
            if (openedJson.optString("tripId").isNotBlank())
                // remember keeps the same action object across recompositions and builds a new one
                // only when open or openedJson changes.
                TextButton(onClick = remember(open, openedJson){ DashboardOpenTripAction(open, openedJson) }) { Text("فتح الرحلة") }
            // Keyed on all four inputs, so a new scope, graph, record or reload callback replaces
            // the remembered handler.
            TextButton(onClick = remember(scope, graph, openedJson, reload) { DashboardMarkSeen(scope, reload, graph, openedJson) }) { Text("مسح") }
        }
    }
}
