/*
 * Holds the financial statement notes and accounting policies as Compose state, in three parts:
 * the approved current version, an optional pending draft and a history log. parse fills every
 * field from one JSON object and then marks the holder loaded. numbers and noteFor work out
 * display note numbers from a notes map. toJson builds the outgoing object from a notes map, a
 * policy list and a summary, using the same field names that parse reads.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Policies and notes for the financial statements: holds the current state, the
 * pending draft and the history, and parses/serialises them as JSON.
 */
internal class FinancialNotes {
    /**
     * policies stays null when the policy array is missing or empty, so null means none were
     * supplied, while edits falls back to an empty map.
     */
    var edits by mutableStateOf<Map<String, NoteEdit>>(emptyMap()); var policies by mutableStateOf<List<Policy>?>(null)   // current
    var draftEdits by mutableStateOf<Map<String, NoteEdit>?>(null); var draftPolicies by mutableStateOf<List<Policy>?>(null)
    var draftBy by mutableStateOf(""); var draftById by mutableStateOf(""); var draftAt by mutableStateOf(""); var draftSummary by mutableStateOf("")
    var history by mutableStateOf<List<NotesHistory>>(emptyList()); var canEdit by mutableStateOf(false); var canApprove by mutableStateOf(false)
    var loaded by mutableStateOf(false); var updated by mutableStateOf("")

    /**
     * A draft counts as present whenever the JSON had a "draft" object, even one without notes,
     * because notesOf then returns an empty map, not null.
     */
    val hasDraft get() = draftEdits != null
    /**
     * A key missing from the map gets a fresh NoteEdit, which is not stored back into the map.
     */
    fun edit(key: String, from: Map<String, NoteEdit> = edits) = from[key] ?: NoteEdit(key)

    /** Auto-numbering: built-in notes first, then the company's custom notes,
     *  in display order; hidden notes get no number. */
    fun numbers(from: Map<String, NoteEdit> = edits): Map<String, Int> {
        // Custom keys follow in map insertion order, which notesOf keeps from the JSON array
        // order.
        val keys = builtNotes.map { it.key } + from.values.filter { it.custom }.map { it.key }
        // Hidden keys are dropped before indexing, so the numbers stay consecutive: with keys a,
        // b, c and b hidden, a gets 1 and c gets 2. A key with no entry in the map counts as
        // visible.
        return keys.filter { from[it]?.hidden != true }.withIndex().associate { (i, k) -> k to (i + 1) }
    }

    /** Number of the first built-in note whose words occur in the given statement
     *  title, or null if none matches or that note is hidden. */
    fun noteFor(title: String): Int? {
        val n = numbers()
        // The earliest built-in note in list order wins, and matching is a case-sensitive
        // substring test on the title.
        return builtNotes.firstOrNull { note -> note.words.any { title.contains(it) } }?.let { n[it.key] }
    }

    private fun notesOf(a: JSONArray?): Map<String, NoteEdit> {
        val m = linkedMapOf<String, NoteEdit>()
        // A null array runs no iterations, so the result is an empty map.
        for (i in 0 until (a?.length() ?: 0)) {
            val o = a?.optJSONObject(i) ?: continue
            val files = o.optJSONArray("files")?.let { fa ->
                (0 until fa.length()).mapNotNull { fa.optJSONObject(it) }.map { f ->
                    NoteFile(f.optString("id"), f.optString("name"), f.optString("mime"), f.optLong("size"))
                }
            } ?: emptyList()
            // Entries with a blank key are skipped. A repeated key replaces the earlier value but
            // keeps its first position in the linked map.
            val key = o.optString("key"); if (key.isNotBlank()) m[key] = NoteEdit(key, o.optString("title"), o.optString("text"), o.optBoolean("hidden"), o.optBoolean("custom"), files)
        }
        return m
    }
    private fun policiesOf(a: JSONArray?): List<Policy>? =
        if (a != null && a.length() > 0) (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Policy(it.optString("key"), it.optString("title"), it.optString("text"), it.optBoolean("custom"), it.optBoolean("hidden"))
        } else null
    // Shortens an ISO timestamp to "yyyy-MM-dd HH:mm".
    private fun stamp(at: String) = at.take(16).replace('T', ' ')

    fun parse(o: JSONObject) {
        edits = notesOf(o.optJSONArray("notes"))
        policies = policiesOf(o.optJSONArray("policies"))
        val d = o.optJSONObject("draft")
        draftEdits = d?.let { notesOf(it.optJSONArray("notes")) }
        draftPolicies = d?.let { policiesOf(it.optJSONArray("policies")) }
        draftBy = d?.optString("by").orEmpty(); draftById = d?.optString("byId").orEmpty()
        // The draft fields are reset on every parse, so a response without a draft clears them to
        // empty strings.
        draftAt = stamp(d?.optString("at").orEmpty()); draftSummary = d?.optString("summary").orEmpty()
        history = o.optJSONArray("history")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            NotesHistory(stamp(it.optString("at")), it.optString("by"), it.optString("action"), it.optString("summary")) } } ?: emptyList()
        // Unlike the other fields, canEdit and canApprove keep their previous values when the key
        // is absent.
        if (o.has("canEdit")) canEdit = o.optBoolean("canEdit")
        if (o.has("canApprove")) canApprove = o.optBoolean("canApprove")
        // Blank parts are filtered out so that a missing author or time leaves no stray separator.
        // If both are missing, the result is an empty string.
        updated = listOf(o.optString("updatedBy"), stamp(o.optString("updatedAt"))).filter { it.isNotBlank() }.joinToString(" • ")
        // Set last, so loaded turns true only after every field above has been assigned.
        loaded = true
    }

    // `put` only throws on a non-finite number, which none of these values is.
    @Throws(JSONException::class)
    fun toJson(notes: Map<String, NoteEdit>, policyList: List<Policy>, summary: String) = JSONObject().put("summary", summary).put("notes", JSONArray().apply {
        // Notes are written in map iteration order, and each file carries the four fields that
        // notesOf reads back.
        notes.values.forEach { put(JSONObject().put("key", it.key).put("title", it.title).put("text", it.text).put("hidden", it.hidden).put("custom", it.custom)
            .put("files", JSONArray().apply { it.files.forEach { f -> put(JSONObject().put("id", f.id).put("name", f.name).put("mime", f.mime).put("size", f.size)) } })) }
    }).put("policies", JSONArray().apply { policyList.forEach { put(JSONObject().put("key", it.key).put("title", it.title).put("text", it.text).put("custom", it.custom).put("hidden", it.hidden)) } })
}
