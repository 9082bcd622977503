/*
 * A click handler that deletes one member through the API and then reloads the screen's data, so
 * it holds every state that the reload writes to.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.feature.apps.serverMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Delete a member, then reload the screen's data. */
internal class DeleteMemberAction(private val scope: CoroutineScope, private val api: ApiClient, private val member: JSONObject, private val summary: MutableState<JSONObject?>, private val setup: MutableState<JSONObject?>, private val tab: MutableIntState, private val list: MutableState<List<JSONObject>?>, private val extra: MutableState<JSONObject?>, private val problem: MutableState<String?>) :
    () -> Unit {
    override fun invoke() {
        // The work runs in the given scope, so invoking returns at once. The reload starts only
        // after the delete call returns without error; a failure skips the reload and puts the
        // server's message into problem instead.
        scope.launch {
            runCatching { api.delete("/api/v1/energy/members/${member.optString("id")}") }
                .onSuccess { load(scope, api, summary, setup, tab, list, extra, problem) }
                .onFailure { e -> problem.value = serverMessage(e) }
        }
    }
}
