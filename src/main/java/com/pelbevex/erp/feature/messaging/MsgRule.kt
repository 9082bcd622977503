/*
 * Holds one messaging rule and converts it to and from a JSON object. toJson writes each field
 * under its own name, and of reads them back, using defaults for absent keys so partial objects
 * still load. The audience is never stored; it is looked up from the rule type on each access.
 */
package com.pelbevex.erp.feature.messaging

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** One messaging rule, stored as JSON. */
data class MsgRule(
  val id: String,
  val name: String,
  val enabled: Boolean,
  val type: String,
  val channels: Set<String>,
  val days: Int,
  val repeatDays: Int,
  val maxTimes: Int,
  val minAmount: Double,
  val dayOfMonth: Int,
  val text: String,
  val subject: String,
  val waTemplate: String,
  val attachPdf: Boolean = false,
) {
  fun toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("enabled", enabled).put("type", type)
    .put("channels", JSONArray(channels.toList()))
    .put("days", days).put("repeatDays", repeatDays).put("maxTimes", maxTimes)
    .put("minAmount", minAmount).put("dayOfMonth", dayOfMonth)
    .put("text", text).put("subject", subject).put("waTemplate", waTemplate)
    .put("attachPdf", attachPdf)

  val audience: String get() = RuleTypes.of(type).audience

  companion object {
    fun of(o: JSONObject): MsgRule {
      val chArr = o.optJSONArray("channels")
      // A missing channels key yields only "whatsapp", but an empty array yields an empty set;
      // duplicate entries collapse into one.
      val chans = if (chArr != null) (0 until chArr.length()).map { chArr.optString(it) }.toSet() else setOf("whatsapp")
      return MsgRule(
        id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
        name = o.optString("name"),
        enabled = o.optBoolean("enabled", true),
        type = o.optString("type", "due_soon"),
        channels = chans,
        days = o.optInt("days", 3),
        repeatDays = o.optInt("repeatDays", 7),
        maxTimes = o.optInt("maxTimes", 3),
        minAmount = o.optDouble("minAmount", 0.0),
        dayOfMonth = o.optInt("dayOfMonth", 1),
        text = o.optString("text"),
        subject = o.optString("subject"),
        waTemplate = o.optString("waTemplate"),
        attachPdf = o.optBoolean("attachPdf", false),
      )
    }
  }
}
