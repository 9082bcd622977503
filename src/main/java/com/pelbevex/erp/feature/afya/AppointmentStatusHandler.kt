/*
 * Callback taking a status and a note. It launches updateAppointmentStatus in the given scope for
 * its one appointment row, passing along the shared patients, alerts, appointments and problem
 * states. invoke returns at once, while the post and the load that follows run in the launched
 * coroutine.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AppointmentStatusHandler(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val row: JSONObject,
    private val problem: MutableState<String?>,
    private val patients: MutableState<List<JSONObject>>,
    private val alerts: MutableState<List<JSONObject>>,
    private val appointments: MutableState<List<JSONObject>>,
) : (String, String) -> Unit {
    override fun invoke(status: String, note: String) {
        // The job belongs to scope, so cancelling that scope also cancels a pending update.
        scope.launch {
            updateAppointmentStatus(
                graph,
                row,
                status,
                note,
                problem,
                scope,
                patients,
                alerts,
                appointments,
            )
        }
    }
}
