/*
 * Posts a revoke request for one letter on a coroutine, stores any failure message in a shared
 * error state, then increments a reload counter so observers fetch again.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Being a () -> Unit, an instance can be passed straight in as a click callback, and the letter's
 * id is read each time it runs.
 */
internal class LettersRevokeLauncher(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val letter: JSONObject,
    private val errorState: MutableState<String>,
    private val reloadState: MutableIntState
) : () -> Unit {

    override fun invoke() = launchRevoke()

    fun launchRevoke() {
        scope.launch {
            // runCatching catches any thrown error, so the counter increment below still runs.
            runCatching { graph.apiClient.post("/api/v1/employees-app/letters/${letter.optString("id")}/revoke", JSONObject()) }
                .onFailure { errorState.value = it.serverMessage() }
            // Reload the list whether or not the revoke succeeded
            reloadState.intValue = reloadState.intValue + 1
        }
    }
}
