/*
 * Saves energy settings in two steps: a card-security post through apiClient, then a
 * general-settings body passed to the caller's save callback. Numeric text fields are parsed with
 * fixed fallbacks. If the first step fails, the server message goes into problem and the function
 * returns early.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

/** ``SaveEnergySettings`` saves the card settings on the server, then hands the general settings to [save]. */
suspend fun saveEnergySettings(
    save: (String, org.json.JSONObject) -> Unit, acc: org.json.JSONObject?, graph: AppGraph,
    secureOnly: MutableState<Boolean>,
    pinOver: MutableState<String>,
    metaKey: MutableState<String>,
    macKey: MutableState<String>,
    problem: MutableState<String>,
    brand: MutableState<String>,
    vatNo: MutableState<String>,
    vat: MutableState<String>,
    toleranceLiters: MutableState<String>,
    toleranceMoney: MutableState<String>,
    waterAlert: MutableState<String>,
    reorderDays: MutableState<String>,
    gpsMeters: MutableState<String>,
    odometerPhoto: MutableState<Boolean>,
    listed: MutableState<Boolean>,
) {
    // The card keys go to their own endpoint first, and only when one of them
    // is filled in; the general settings are saved only if that call succeeds.
    runCatching {
        val body = org.json.JSONObject().put("secureNfcOnly", secureOnly.value)
        // A blank or non-numeric PIN threshold is sent as 0.0, so "abc" becomes 0.0 and "12.5"
        // stays 12.5.
        body.put("pinOver", (pinOver.value.toDoubleOrNull() ?: 0.0))
        if (metaKey.value.isNotBlank() || macKey.value.isNotBlank()) {
            body.put("metaKey", metaKey.value).put("macKey", macKey.value)
        }
        graph.apiClient.post("/api/v1/energy/settings/cards", body)
    }.onFailure { problem.value = it.serverMessage(); return }
    // Any number that won't parse falls back to a fixed default, so an empty VAT field is sent as
    // vatPct 15.0. The unlisted field is sent as the negation of listed.
    save("/api/v1/energy/settings", org.json.JSONObject()
        .put("brand", brand.value).put("vatNo", vatNo.value)
        .put("vatPct", vat.value.toDoubleOrNull() ?: 15.0)
        .put("toleranceLitersPct", toleranceLiters.value.toDoubleOrNull() ?: 0.5)
        .put("toleranceMoney", toleranceMoney.value.toDoubleOrNull() ?: 20.0)
        .put("waterAlertMm", waterAlert.value.toDoubleOrNull() ?: 20.0)
        .put("reorderDays", reorderDays.value.toDoubleOrNull() ?: 3.0)
        .put("gpsMeters", gpsMeters.value.toDoubleOrNull() ?: 500.0)
        .put("odometerPhoto", odometerPhoto.value)
        .put("unlisted", !listed.value)
        .put("accounts", acc),
    )
}
