/*
 * Callback that, when invoked, copies the patient's patientId into the shared open state it holds.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenPatientFromPatient(
    private val patient: JSONObject,
    private val open: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        open.value = patient.optString("patientId")
    }
}
