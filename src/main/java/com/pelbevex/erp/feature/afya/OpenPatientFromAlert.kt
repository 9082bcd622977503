/*
 * Callback that, when invoked, copies an alert row's patientId into the shared open state.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenPatientFromAlert(
    private val row: JSONObject,
    private val open: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        open.value = row.optString("patientId")
    }
}
