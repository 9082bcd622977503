/*
 * Callback that, when invoked, puts an appointment row's patientId into the shared open state it
 * holds.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenPatientFromAppointment(
    private val row: JSONObject,
    private val open: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        open.value = row.optString("patientId")
    }
}
