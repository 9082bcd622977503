/*
 * Builds a work-account template from the form state and posts it to the templates endpoint. The
 * body holds the trimmed name, the profile object from workAccountProfileJson, the role and the
 * granted permissions. On success the server's template list replaces the one in a copy of the
 * loaded data and the saved message is set. On failure the exception message goes to problem. The
 * template prompt closes either way.
 */
package com.pelbevex.erp.feature.profile

import com.pelbevex.erp.core.AppGraph
import org.json.JSONArray
import org.json.JSONObject

suspend fun saveWorkAccountTemplate(tName: androidx.compose.runtime.MutableState<String>, title: androidx.compose.runtime.MutableState<String>, duties: androidx.compose.runtime.MutableState<String>, readOnly: androidx.compose.runtime.MutableState<Boolean>, allSections: androidx.compose.runtime.MutableState<Boolean>, sections: androidx.compose.runtime.MutableState<Set<String>>, start: androidx.compose.runtime.MutableState<String>, days: androidx.compose.runtime.MutableState<Set<Int>>, from: androidx.compose.runtime.MutableState<String>, to: androidx.compose.runtime.MutableState<String>, until: androidx.compose.runtime.MutableState<String>, apps: androidx.compose.runtime.MutableState<Set<String>>, employeeNo: androidx.compose.runtime.MutableState<String>, note: androidx.compose.runtime.MutableState<String>, role: androidx.compose.runtime.MutableState<String>, granted: androidx.compose.runtime.MutableState<Set<String>>, graph: AppGraph, data: androidx.compose.runtime.MutableState<JSONObject?>, askTemplate: androidx.compose.runtime.MutableState<Boolean>, saved: androidx.compose.runtime.MutableState<String>, problem: androidx.compose.runtime.MutableState<String?>) {
        // roles always holds exactly one entry, the current role. permissions follows the
        // iteration order of the granted set.
        val body = JSONObject()
            .put("name", tName.value.trim())
            .put("profile", workAccountProfileJson(title, duties, readOnly, allSections, sections, start, days, from, to, until, apps, employeeNo, note))
            .put("roles", json(listOf(role.value)))
            .put("permissions", json(granted.value.toList()))
        // runCatching turns any exception from the post or from reading its body into the failure
        // branch, so nothing is thrown to the caller.
        runCatching { graph.apiClient.post("/api/v1/mail/work/templates", body).body }.onSuccess { response ->
            // Copy the loaded data and replace its template list with the one returned by the server
            data.value = data.value?.run { JSONObject(toString()).put("templates", response.optJSONArray("templates") ?: JSONArray()) }
            // Closed here and in onFailure, so the prompt never stays open after a save attempt.
            askTemplate.value = false
            saved.value = "حُفظ القالب."
        }.onFailure { problem.value = it.message; askTemplate.value = false }
    }

/** A JSON array of [values], as the template body sends its roles and permissions. */
internal fun json(values: Collection<Any?>): JSONArray = JSONArray(values)

/**
 * The work profile of a template, as GET /api/v1/mail/work/me hands it back to data/WorkProfile:
 * "sections" (empty when every section is open), "readOnly" and "start", with the job title,
 * duties, work days and hours, allowed apps, employee number and note beside them.
 */
internal fun workAccountProfileJson(
    title: androidx.compose.runtime.MutableState<String>, duties: androidx.compose.runtime.MutableState<String>,
    readOnly: androidx.compose.runtime.MutableState<Boolean>, allSections: androidx.compose.runtime.MutableState<Boolean>,
    sections: androidx.compose.runtime.MutableState<Set<String>>, start: androidx.compose.runtime.MutableState<String>,
    days: androidx.compose.runtime.MutableState<Set<Int>>, from: androidx.compose.runtime.MutableState<String>,
    to: androidx.compose.runtime.MutableState<String>, until: androidx.compose.runtime.MutableState<String>,
    apps: androidx.compose.runtime.MutableState<Set<String>>, employeeNo: androidx.compose.runtime.MutableState<String>,
    note: androidx.compose.runtime.MutableState<String>,
): JSONObject = JSONObject()
    .put("title", title.value.trim())
    .put("duties", duties.value.trim())
    .put("readOnly", readOnly.value)
    .put("sections", json(if (allSections.value) emptyList() else sections.value.toList()))
    .put("start", start.value)
    .put("days", json(days.value.sorted()))
    .put("from", from.value)
    .put("to", to.value)
    .put("until", until.value)
    .put("apps", json(apps.value.toList()))
    .put("employeeNo", employeeNo.value.trim())
    .put("note", note.value.trim())
