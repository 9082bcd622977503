/*
 * Forwards the auto-messaging screen's state holders unchanged to loadAutoMessagingScreen, so one
 * call reloads settings, rules, contacts, snapshot, log and queue.
 */
package com.pelbevex.erp.feature.messaging

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import org.json.JSONObject

/**
 * Every argument passes through by name, so the loader writes straight into these MutableState
 * holders and the screen recomposes from them.
 */
private suspend fun reloadAutoMessaging(
    loading: MutableState<Boolean>,
    graph: AppGraph,
    settings: MutableState<JSONObject>,
    rules: MutableState<List<MsgRule>>,
    contacts: MutableState<Map<String, MsgContact>>,
    message: MutableState<String?>,
    tenant: String,
    snapshot: MutableState<NativeErpSnapshot?>,
    log: MutableState<List<JSONObject>>,
    queue: MutableState<List<JSONObject>>,
) = loadAutoMessagingScreen(
    loading = loading,
    graph = graph,
    settings = settings,
    rules = rules,
    contacts = contacts,
    message = message,
    tenant = tenant,
    snapshot = snapshot,
    log = log,
    queue = queue,
)
