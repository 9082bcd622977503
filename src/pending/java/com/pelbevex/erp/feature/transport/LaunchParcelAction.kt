/*
 * Turns a click into a coroutine: every call starts a new job in the given scope, whose body is a
 * ParcelsLaunchBody built from the stored callbacks, graph, parcel and round counter.
 */
package com.pelbevex.erp.feature.transport

import androidx.compose.runtime.MutableIntState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Click handler that launches [ParcelsLaunchBody] for the parcel in [scope]. */
internal class LaunchParcelAction(
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
    private val graph: AppGraph,
    private val p: JSONObject,
    private val onProblem: (String) -> Unit,
    private val round: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        start()
    }

    fun start() {
        // Each call launches its own job, so repeated clicks start parallel runs.
        scope.launch(block = ParcelsLaunchBody(reload = reload, graph = graph, p = p, onProblem = onProblem, round = round))
    }
}
