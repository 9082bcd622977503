/*
 * The energy pages' shared pieces: the status tones, a summary row (icon, title, detail line and
 * trailing content), a small toned tag, quantities in Latin digits with thousands separators, and
 * the reload of the energy pages' data from the summary endpoint and the open tab's list.
 */
package com.pelbevex.erp.feature.energy

import org.json.JSONObject
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.core.network.ApiClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.courses.objects
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.util.Locale

internal val Ok = Color(0xFF15803D)
internal val Warn = Color(0xFFB45309)
internal val Bad = Color(0xFFB42318)
internal val Action = Color(0xFF1D5FA8)

/** 1234.5 -> "1,234.5"; whole numbers without decimals, NaN as a dash. */
internal fun num(value: Double): String =
    if (value.isNaN()) "—" else if (value == Math.floor(value)) String.format(Locale.US, "%,.0f", value) else String.format(Locale.US, "%,.1f", value)

@Composable
internal fun Row2(icon: ImageVector, tint: Color, title: String, meta: String, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = tint)
        Column(Modifier.weight(1f)) {
            Text(title, color = purchaseInk, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text(meta, color = purchaseMuted, fontSize = 12.sp)
        }
        trailing()
    }
}

@Composable
internal fun Tag(text: String, tone: Color) {
    Surface(shape = RoundedCornerShape(50), color = tone.copy(alpha = 0.12f)) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = tone, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The energy pages' tabs, each listed from GET /api/v1/energy/{tab} (its items). */
internal val EnergyTabs = listOf("stations", "pumps", "tanks", "cards", "members", "shifts", "settlements")

/**
 * Reloads the energy pages: the whole summary from GET /api/v1/energy/summary (its counts, as the
 * app page reads them, the settings and totals it carries) and the open tab's rows from its list;
 * a failure keeps them and shows the message.
 */
internal fun load(
    scope: CoroutineScope, api: ApiClient, summary: MutableState<JSONObject?>, setup: MutableState<JSONObject?>,
    tab: MutableIntState, list: MutableState<List<JSONObject>?>, extra: MutableState<JSONObject?>, problem: MutableState<String?>,
) {
    scope.launch {
        runCatching { api.get("/api/v1/energy/summary").body to api.get("/api/v1/energy/${EnergyTabs.getOrElse(tab.intValue) { EnergyTabs.first() }}").body }
            .onSuccess { (s, tabList) ->
                summary.value = s
                setup.value = s.optJSONObject("settings")
                list.value = objects(tabList.optJSONArray("items"))
                extra.value = s.optJSONObject("totals")
                problem.value = null
            }
            .onFailure { problem.value = serverMessage(it) }
    }
}
