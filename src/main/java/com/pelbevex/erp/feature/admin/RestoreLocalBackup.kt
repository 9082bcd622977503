/*
 * Restores a local backup JSON for one tenant through the native sync repository, passing the
 * chosen flag through unchanged. The busy flag wraps the call, and ok or fail reports success or
 * the exception's message through the shared message and failed states.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph

import org.json.JSONObject

internal suspend fun restoreLocalBackup(
    busy: MutableState<Boolean>,
    graph: AppGraph,
    tenant: String,
    json: JSONObject,
    chosen: Boolean,
    message: MutableState<String>,
    failed: MutableState<Boolean>
) {
    busy.value = true
    runCatching { graph.nativeSyncRepository.restoreLocalBackup(tenant, json, chosen) }
        .onSuccess {
            ok(
                message,
                failed,
                "تمت الاستعادة. ستصل إلى بقية الأجهزة بالمزامنة."
            )
        }
        .onFailure {
            fail(
                message,
                failed,
                it.message
            )
        }
    busy.value = false
}
