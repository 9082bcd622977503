/*
 * Keeps item requests and learned aliases in two state flows that observers read. load replaces
 * both from one server response. save posts a request and puts the returned copy into the list.
 * learn updates the alias map at once and uploads it in the background of the call.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Item requests and learned item aliases, loaded from and saved to the server
 * and exposed as observable state.
 */
object ItemRequestStore {

    private const val API = "/api/v1/employees-app/item-requests"

    /** All requests, as last loaded from the server. */
    val requests = MutableStateFlow<List<ItemRequest>>(emptyList())

    /** itemKey → (code, name): learned alias memory. */
    val aliases = MutableStateFlow<Map<String, Pair<String, String>>>(emptyMap())

    val shared = MutableStateFlow<String?>(null)

    suspend fun load(graph: AppGraph) {
        val res = graph.apiClient.get(API)
        // Entries that are not JSON objects are dropped, and a missing "requests" array leaves an
        // empty list.
        requests.value = res.body.optJSONArray("requests")
            ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ItemRequest::from) } }
            ?: emptyList()
        // Each alias key maps to its object's code and name; keys whose value is not an object are
        // skipped.
        aliases.value = res.body.optJSONObject("aliases")?.let { obj ->
            obj.keys().asSequence().mapNotNull { key ->
                obj.optJSONObject(key)?.let { entry ->
                    key to (entry.optString("code") to entry.optString("name"))
                }
            }.toMap()
        } ?: emptyMap()
    }

    /** Publishes a request, then adopts the server's saved copy. */
    suspend fun save(graph: AppGraph, r: ItemRequest): ItemRequest {
        val items = JSONArray(); r.items.forEach { items.put(it.toJson()) }
        val body = JSONObject()
            .put("id", r.id)
            .put("source", r.source)
            .put("employeeNo", r.employeeNo)
            .put("employeeName", r.employeeName)
            .put("text", r.text)
            .put("status", r.status)
            .put("reply", r.reply)
            .put("requisitionNo", r.requisitionNo)
            .put("items", items)
        val res = graph.apiClient.post(API, body)
        // The list is rebuilt from the server's reply, not from r. For example, with [A(id 3),
        // B(id 5)], saving id 5 yields [B', A].
        val saved = ItemRequest.from(res.body)
        // The saved copy goes first, replacing any older copy with the same id.
        requests.value = listOf(saved) + requests.value.filterNot { it.id == saved.id }
        return saved
    }

    /**
     * Records an alias locally, then sends it to the server. Keys shorter than
     * two characters are ignored; a failed upload is ignored too.
     */
    suspend fun learn(graph: AppGraph, phrase: String, code: String, name: String) {
        // The normalized key, not the raw phrase, is both stored and sent.
        val key = ItemText.key(phrase)
        if (key.length < 2) return
        // Learning the same key again overwrites the earlier code and name.
        aliases.value = aliases.value + (key to (code to name))
        // The local alias stays in place even when the post throws.
        runCatching {
            val body = JSONObject().put("phrase", key).put("code", code).put("name", name)
            graph.apiClient.post("$API/aliases", body)
        }
    }
}
