/*
 * Renders one request as a summary row plus two decision buttons, reading every field with
 * optString so missing keys give empty text. The buttons do not act on the request themselves:
 * each stores it, paired with true or false, in decidingState for whatever observes that state to
 * handle.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.CardActionsColumn(request: JSONObject, decidingState: MutableState<Pair<JSONObject, Boolean>?>) {
    val name = request.optString("name").ifBlank { request.optString("phone") }
    val plate = request.optString("plate")
    // The plate text and its separator appear only when a plate is present.
    val plateLabel = if (plate.isNotBlank()) "المركبة $plate • " else ""
    val reason = request.optString("reason").ifBlank { "دون سبب" }
    // Keeps the first 16 characters of an ISO-style timestamp, which covers the date, hour and
    // minute, and replaces the T separator with a space. Shorter strings pass through whole.
    val at = request.optString("at").take(16).replace('T', ' ')
    Row2(Icons.Default.QrCode2, Warn, name, "$plateLabel$reason • $at")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Button(onClick = { decidingState.value = request to true }, colors = ButtonDefaults.buttonColors(containerColor = Ok)) { Text("سيُفعّل", fontSize = 10.sp) }
        OutlinedButton(onClick = { decidingState.value = request to false }) { Text("سيُرفض", fontSize = 10.sp) }
    }
}
