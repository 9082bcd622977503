/*
 * Maps a pump's state string to a label and a tone.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.runtime.Composable
import org.json.JSONObject

/** A pump's current state as a tag. */
@Composable
internal fun PumpStateTag(pump: JSONObject) {
    // Only offline gets Bad; fueling, calling and any other or missing state get Ok, the last
    // group sharing the idle label.
    val tone = if (pump.optString("state") == "offline") Bad else Ok
    Tag(
        when (pump.optString("state")) {
            "offline" -> "متوقفة"
            "fueling" -> "تعبئة"
            "calling" -> "طلب"
            else -> "خاملة"
        },
        tone,
    )
}
