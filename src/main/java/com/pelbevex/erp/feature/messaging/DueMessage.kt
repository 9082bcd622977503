/*
 * Carries one outgoing message: its rule, channel, party, resolved recipient, content, template
 * parameters and an optional invoice attachment. It serialises all of these to an org.json object.
 */
package com.pelbevex.erp.feature.messaging

import org.json.JSONArray
import org.json.JSONObject

/**
 * A message to be sent. [key] identifies the message; [to] is the resolved recipient.
 */
data class DueMessage(
    val key: String,
    val ruleId: String,
    val ruleName: String,
    val channel: String,
    val party: String,
    val name: String,
    val to: String,
    val subject: String,
    val body: String,
    val params: List<String>,
    val template: String,
    /**
     * Invoice number to attach as a PDF. Empty = text-only.
     */
    val attach: String = "",
) {
    /**
     * Each field is written under a key equal to its property name. Params go in as a JSON array,
     * and attach is written even when empty.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("key", key).put("ruleId", ruleId).put("ruleName", ruleName)
        .put("channel", channel).put("party", party).put("name", name).put("to", to)
        .put("subject", subject).put("body", body)
        .put("params", JSONArray(params)).put("template", template)
        .put("attach", attach)
}
