/*
 * Posts an empty body to the account's signout endpoint, then sets the saved message on success or
 * stores the exception message in problem.
 */
package com.pelbevex.erp.feature.profile

import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

suspend fun signOutAccountSessions(graph: AppGraph, id: String, saved: androidx.compose.runtime.MutableState<String>, problem: androidx.compose.runtime.MutableState<String?>) {
        runCatching { graph.apiClient.post("/api/v1/mail/accounts/$id/signout", JSONObject()) }.onSuccess { saved.value = "سُجّل خروجه من كل أجهزته." }.onFailure { problem.value = it.message }
    }
