/*
 * Writes lines to a JSON array string and parses them back from a document's LinesJson field. It
 * also fills a JSON object with the shared party fields and with Subtotal, VatTotal and Total,
 * each summed from the lines' computed amounts.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

fun linesToString(lines: List<CommercialLine>): String = JSONArray(lines.map { it.toJson() }).toString()

// Blank or malformed line data yields an empty list.
fun linesFromFields(fields: JSONObject): List<CommercialLine> = runCatching {
    // Here return exits the whole function with an empty list.
    val array = JSONArray(fields.optString("LinesJson").ifBlank { return emptyList() })
    List(array.length()) { CommercialLine.fromJson(array.getJSONObject(it)) }
}.getOrDefault(emptyList())

fun JSONObject.commonPartyFields(
    code: String,
    name: String,
    date: String,
    status: String,
    notes: String,
    lines: List<CommercialLine>
) = put("PartyCode", code)
    .put("PartyName", name)
    .put("DocumentDate", date)
    .put("Status", status)
    .put("Notes", notes)
    .put("LinesJson", linesToString(lines))
    .put("Subtotal", lines.sumOf { it.taxable })
    .put("VatTotal", lines.sumOf { it.vatAmount })
    .put("Total", lines.sumOf { it.total })
