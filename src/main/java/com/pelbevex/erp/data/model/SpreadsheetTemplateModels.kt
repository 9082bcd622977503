/*
 * Converts a string list to JSON array text and back; text that fails to parse yields an empty
 * list.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray

internal fun jsonArrayStrings(values: List<String>): String = JSONArray().apply { values.forEach { put(it) } }.toString()

internal fun parseStringArray(raw: String): List<String> =
    runCatching { JSONArray(raw).let { arr -> List(arr.length()) { arr.optString(it) } } }.getOrDefault(emptyList())
