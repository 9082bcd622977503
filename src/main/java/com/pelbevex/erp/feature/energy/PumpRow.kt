/*
 * Shows one pump nozzle as a row, with its state tag passed as the row's trailing content.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** One pump: its grade, tank, totalizer and state. */
@Composable
internal fun ColumnScope.PumpRow(
    pump: JSONObject,
    grades: List<JSONObject>,
    tanks: List<JSONObject>,
) {
    // Grade and tank names come from the first list entry whose id matches the pump's gradeId or
    // tankId; with no match that name is empty while its bullet separator still appears before the
    // totalizer.
    Row2(
        icon = Icons.Default.LocalGasStation,
        tint = Action,
        title = "مضخة ${pump.optInt("pump")} • فوهة ${pump.optInt("nozzle")}",
        meta = "${grades.firstOrNull { it.optString("id") == pump.optString("gradeId") }?.optString("name") ?: ""}" +
            " • ${tanks.firstOrNull { it.optString("id") == pump.optString("tankId") }?.optString("name") ?: ""}" +
            " • العداد ${num(pump.optDouble("totalizer"))}",
    ) { PumpStateTag(pump) }
}
