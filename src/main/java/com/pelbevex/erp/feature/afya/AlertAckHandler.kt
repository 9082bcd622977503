/*
 * No-argument callback that launches acknowledgeAlert in its scope for a single alert row. It
 * hands over the graph and every shared state that the acknowledgment and the later load need.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AlertAckHandler(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val row: JSONObject,
    private val problem: MutableState<String?>,
    private val patients: MutableState<List<JSONObject>>,
    private val alerts: MutableState<List<JSONObject>>,
    private val appointments: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        // Launching keeps invoke non-suspending, so the caller returns immediately while the post
        // runs in the coroutine.
        scope.launch {
            acknowledgeAlert(
                graph,
                row,
                problem,
                scope,
                patients,
                alerts,
                appointments,
            )
        }
    }
}
