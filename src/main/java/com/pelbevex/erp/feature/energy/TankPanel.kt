/*
 * Shows one tank as a titled row with a fill bar beneath it, inside a column. The tank's grade and
 * station names are found by matching its gradeId and stationId against the given lists, and the
 * caller supplies the bar's fill fraction.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * One tank: its grade, level, station and a fill bar.
 * Uses the warning tint when the level is at or below re-order.
 */
@Composable
internal fun ColumnScope.TankPanel(
    tank: JSONObject,
    grades: List<JSONObject>,
    stations: List<JSONObject>,
    fraction: Float,
) {
    // org.json returns NaN for a missing number, so a tank lacking level or reorder never counts
    // as at re-order; level 500 with reorder 800 does.
    val atReorder = tank.optDouble("level") <= tank.optDouble("reorder")
    Row2(
        icon = Icons.Default.WaterDrop,
        tint = if (atReorder) Bad else Action,
        title = "${tank.optString("name")} • ${grades.firstOrNull { it.optString("id") == tank.optString("gradeId") }?.optString("name") ?: ""}",
        meta = "${num(tank.optDouble("level"))} من ${num(tank.optDouble("capacity"))} لتر • " +
            (stations.firstOrNull { it.optString("id") == tank.optString("stationId") }?.optString("name") ?: ""),
    )
    // Keeps one progress lambda per fraction value, so the bar gets a new lambda only when the
    // fraction changes.
    val progress = remember(fraction) { { fraction } }
    LinearProgressIndicator(
        progress = progress,
        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
        color = Action,
    )
}
